/*
 * Declares Audio, whose single method creates a Sound from a name.
 */
package cyleren.android.mutton.framework;

public interface Audio 
{	
	  public Sound newSound (String name);
}
