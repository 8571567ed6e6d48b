// The buffer is created during class initialization and then discarded.
public final class StaticInitHolder {
  static {
    // Runs once per class loader, when this class is first initialized.
    StringBuffer s = new StringBuffer();
  }
}
