// Compile-time stand-in: the JSR-135 PlayerListener members that SoundPlayer uses, which the host's MIDP 2.0 audio subset lacks. Never packaged; the host's own class is used at run time.
package javax.microedition.media;

public interface PlayerListener
{
  String STOPPED = "stopped";
  String END_OF_MEDIA = "endOfMedia";
  String STOPPED_AT_TIME = "stoppedAtTime";

  void playerUpdate(Player player, String event, Object eventData);
}
