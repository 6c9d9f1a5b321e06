/*
 * Handles two separate jobs through static state: key input and sound or vibration output. Key
 * events set bits in keys through the keyBits table. latchKeys then folds those bits into
 * latchedKeys, and publishKeys copies that into keyState. For sound, loadSounds must run before
 * playSound: it probes each of nine named resources as WAV, then MIDI, and records which type
 * opened. playSound then builds a fresh Player from the resource for each request, releasing the
 * previous one first.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

final class SoundManager {
   // Maps key codes (masked to 9 bits) to key bit flags.
   private static short[] keyBits;
   public static int latchedKeys;
   private static boolean pendingReset = false;
   private static MIDlet midlet;
   private static boolean soundOn;
   private static boolean vibrationOn;
   private static int soundCount = 0;
   private static int currentSound;
   private static boolean playing = false;
   private static Player player = null;
   private static String[] soundPaths;
   private static int[] soundTypes;
   private static byte[][] soundData;
   private static final String[] AUDIO_EXTENSIONS = new String[]{".wav", ".mid"};
   private static String[] contentTypes = new String[]{"audio/x-wav", "audio/midi"};
   private static boolean keyPressed;
   public static int keys;
   public static int keyState;

   public static void init(MIDlet owner) {
      midlet = owner;
      keyBits = new short[512];
      keyBits[Canvas.KEY_NUM0] = 128;
      keyBits[Canvas.KEY_NUM6] = 2;
      keyBits[Canvas.KEY_NUM2] = 4;
      keyBits[Canvas.KEY_NUM8] = 8;
      keyBits[Canvas.KEY_NUM5] = 16;
      keyBits[Canvas.KEY_NUM4] = 1;
      keyBits[492] = 16;
      keyBits[491] = 32;
      keyBits[490] = 64;
      keyBits[507] = 2;
      keyBits[510] = 1;
      keyBits[511] = 4;
      keyBits[506] = 8;
      keyBits[0] = 256;
   }

   public static void setKey(int keyCode, boolean pressed) {
      if (pressed) {
         // Sets keyPressed even when the code maps to 0, so latchKeys still runs its merge step.
         keys |= keyBits[keyCode & 511];
         keyPressed = true;
      } else {
         // Clears only this key's bits; for an unmapped code the mask is all ones and keys is left
         // unchanged.
         keys &= keyBits[keyCode & 511] ^ -1;
      }
   }

   /**
    * Acts only when reason is 0. It does what resetState does and also closes the current player.
    */
   public static boolean resetAndStop(int reason) {
      if (reason == 0) {
         latchedKeys = 0;
         pendingReset = true;
         releasePlayer();
         return true;
      } else {
         return false;
      }
   }

   public static boolean resetState(int reason) {
      if (reason == 0) {
         latchedKeys = 0;
         pendingReset = true;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Reads and clears the flag, so each reset is reported to exactly one caller.
    */
   public static boolean consumePending() {
      boolean pending = pendingReset;
      pendingReset = false;
      return pending;
   }

   public static boolean isSoundOn() {
      return soundOn;
   }

   public static void setSoundOn(boolean on) {
      soundOn = on;
      if (!on) {
         stopPlayback();
      }
   }

    public static boolean isVibrationOn() {
        return vibrationOn;
    }

    public static void setVibrationOn(boolean on) {
        vibrationOn = on;
    }

   public static void playSound(int index) {
      // Does nothing until loadSounds has set soundCount, and does nothing while sound is off.
      if (soundOn && index >= 0 && index < soundCount) {
         System.out.println("au");
         if (soundOn) {
            try {
               releasePlayer();
            } catch (Exception ex) {
            }

             try {
               // Plays from the resource stream, not from the bytes cached in soundData.
               InputStream stream = midlet.getClass().getResourceAsStream(soundPaths[index]);
               player = Manager.createPlayer(stream, contentTypes[soundTypes[index]]);
                 player.realize();
                 player.prefetch();
                 player.setLoopCount(1);
                 player.start();
               currentSound = index;
               playing = true;
            } catch (Exception ex) {
               playing = false;
            }

         }
      }
   }

   public static void loadSounds(String[] names, int count) {
      stopPlayback();
      releasePlayer();
      currentSound = -1;
      // The nine slots are fixed here, so names needs at least nine entries.
      soundPaths = new String[9];
      soundTypes = new int[9];
      soundData = new byte[9][];

      for(int index = 0; index < 9; ++index) {
         Player soundPlayer = null;

         // Try each extension until a player can be created.
         int typeIndex;
         for(typeIndex = 0; typeIndex < 2; ++typeIndex) {
            try {
               soundPaths[index] = "/" + names[index] + AUDIO_EXTENSIONS[typeIndex];
               loadSoundData(index);
                // If the resource is missing, loadSoundData leaves soundData[index] null, this
                // call throws, and the loop moves on to the next extension. If both fail, the path
                // stays null.
                soundPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[index]), contentTypes[typeIndex]);
               if (index == 0) {
                  GameCanvas.players[0] = soundPlayer;
               }

               if (index == 3) {
                  GameCanvas.players[1] = soundPlayer;
               }
            } catch (Exception ex) {
               soundPaths[index] = null;
                soundPlayer = null;
            }

            if (soundPlayer == null) {
               continue;
            }

            // Records 0 for WAV or 1 for MIDI. playSound uses it to pick the content type from
            // contentTypes.
            soundTypes[index] = typeIndex;

            try {
               // The probe player is closed once the type is known. Real playback opens its own
               // player later.
               soundPlayer.close();
            } catch (Exception ex) {
            }

              soundPlayer = null;
            break;
         }
      }

      soundCount = 9;
   }

   private static void loadSoundData(int index) {
      InputStream stream = "".getClass().getResourceAsStream(soundPaths[index]);

      try {
         // Uses available() as the full resource size and reads until that many bytes are in; a
         // null stream throws here and is swallowed.
         int available = stream.available();
         byte[] data = new byte[available];

         for(int offset = 0; offset < available; ) {
            offset += stream.read(data, offset, available - offset);
         }

         soundData[index] = data;
      } catch (Exception ex) {
      } finally {
         try {
            stream.close();
         } catch (Exception ex) {
         }
      }

   }

   public static void stopPlayback() {
      try {
         // Stops without releasing, so a later release or playSound still has a player to close.
         if (currentSound >= 0 && player != null) {
            try {
               player.stop();
            } catch (Exception ex) {
            }
         }
      } catch (Exception ex) {
      }

      currentSound = -1;
      playing = false;
   }

   public static void releasePlayer() {
      playing = false;

      // Each teardown step has its own try, so a failure in stop or deallocate does not skip
      // close.
      try {
         if (player != null) {
            try {
               player.stop();
            } catch (Exception ex) {
            }

            try {
               player.deallocate();
            } catch (Exception ex) {
            }

            try {
               player.close();
            } catch (Exception ex) {
            }

              player = null;
         }
      } catch (Exception ex) {
      }

   }

   public static boolean isPlaying() {
      return playing;
   }

    public static void vibrate(int duration) {
        if (!vibrationOn) {
            return;
        }

        Display.getDisplay(midlet).vibrate(duration);
    }

   public static void latchKeys() {
      // On screen 6, while bit 64 is not held, the latch is replaced by the live keys instead of
      // merged with them.
      if (GameCanvas.screen == 6 && (keys & 64) == 0) {
         latchedKeys = keys;
      }

      // Otherwise the latch only gains bits, for example a press of bit 4 stays latched until a
      // reset clears latchedKeys.
      if (keyPressed) {
         latchedKeys |= keys;
         keyPressed = false;
      }

   }

   public static void publishKeys() {
      keyState = latchedKeys;
   }
}
