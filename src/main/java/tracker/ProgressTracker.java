package tracker;

/**
 * Keeps the paths of the book being downloaded, as joined so far.
 */
public class ProgressTracker {

    private String paths = "";

    public void update(String paths) {
        this.paths = paths;
    }
}
