/**
 * Base holder whose getNode returns null unless a subclass overrides it.
 */
public class Holder {
  public Node getNode() {
    return null;
  }
}
