package gothic3.desktop;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.microedition.lcdui.DisplayHost;

/**
 * Source-tagged key state feeding {@link DisplayHost}.
 *
 * Keyboard and gamepad are separate sources; a key's edge is forwarded only when it's the
 * FIRST source down / the LAST source up — so releasing the keyboard while a pad still holds
 * a key does not deliver a spurious key-up.
 */
public final class InputState
{
   /** code -> set of active source tags. */
   private final Map<Integer, Set<String>> down = new HashMap<>();

   /**
    * Only the first source to go down posts a press. A repeated press from a source already
    * holding the code is ignored.
    */
   public synchronized void press(String source, int midpCode)
   {
      Set<String> s = down.computeIfAbsent(midpCode, k -> new HashSet<>());
      if (s.add(source) && s.size() == 1) DisplayHost.postKey(midpCode, true);
   }

   public synchronized void release(String source, int midpCode)
   {
      Set<String> s = down.get(midpCode);
      // A release from a source that never pressed the code is ignored, and the key-up is posted
      // only when the last source lets go.
      if (s != null && s.remove(source) && s.isEmpty()) DisplayHost.postKey(midpCode, false);
   }

   /** Release every held code on every source, so no game button can stay stuck. */
   public synchronized void releaseAll()
   {
      // Entries stay in the map with empty sets, and only codes still held post a release.
      for (Map.Entry<Integer, Set<String>> e : down.entrySet())
         if (!e.getValue().isEmpty()) { e.getValue().clear(); DisplayHost.postKey(e.getKey(), false); }
   }
}
