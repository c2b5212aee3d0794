/*
 * Declares Sound, covering playback at a volume, stop, pause, looping, volume, state queries and
 * dispose.
 */
package cyleren.android.mutton.framework;

public interface Sound 
{	
  public void Play(float volume);
  public void Stop();
  public void Pause();
  public void SetLooping(boolean boLoop);
  public void SetVolume(float fc);
  public boolean isPlaying();
  public boolean isLooping();
  public boolean isStopped();
  public boolean dispose();
}
