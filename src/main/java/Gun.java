/*
 * Runs the game as a MIDlet: startApp builds the single GameView, makes it the current display and
 * starts the game. destroyApp and exitGame both save settings through that same view before the
 * application ends.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// O MIDLET
// INICIA O JOGO
// E FECHA A APLICAÇÃO
public final class Gun extends MIDlet {

    // a única tela do jogo
    private GameView view;

    public void startApp() {
        // startApp runs again after pauseApp, so the view is created and started only once.
        if (view == null) {
            view = new GameView(this);
            Display.getDisplay(this).setCurrent(view);
            view.startGame();
        }
    }

    public void pauseApp() {
    }

    /**
     * Called by the emulator when it closes the MIDlet; the settings are saved as on exitGame.
     */
    public void destroyApp(boolean unconditional) {
        view.saveSettings();
    }

    // SAÍDA
    // called by GameView's right soft key on the loading and title screens
    public final void exitGame() {
        view.saveSettings();
        // Settings are saved before notifyDestroyed, because once notified the MIDlet counts as
        // destroyed and the platform does not call destroyApp for it.
        notifyDestroyed();
    }
}
