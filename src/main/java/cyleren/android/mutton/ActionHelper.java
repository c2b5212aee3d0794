package cyleren.android.mutton;

/**
 * What a pButton does when it is clicked.
 */
public interface ActionHelper {
	public void onClick();
}
