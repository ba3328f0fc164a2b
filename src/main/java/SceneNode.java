/**
 * Base scene object whose getNode returns null unless a subclass overrides it.
 */
public class SceneNode {


    public Node getNode() {

        return null;

    }

}
