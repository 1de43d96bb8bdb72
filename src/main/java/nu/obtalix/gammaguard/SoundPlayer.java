package nu.obtalix.gammaguard;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

import nu.obtalix.gammaGuard.R;

/**
 * All state is static. init must run before loadSounds or playSound, or they use null fields.
 */
public class SoundPlayer {  
    
    private static HashMap<Integer, Integer> sounds;  
    private static SoundPool soundPool;  
    private static SoundPlayer instance;  
    private static Context context;  
    private static AudioManager audioManager;  
    
    // Constructor  
    private SoundPlayer() {  
        
    }  
   
   /**  
    * Requests the instance of the sound player and creates it  
    * if it does not exist.  
    *   
    */   
   public static synchronized SoundPlayer getInstance() {    
       // The instance holds nothing, because every field is static.
       if (instance == null) instance = new SoundPlayer();    
       return instance;    
   }   

   /**  
    * <p>Plays a sound at the given playback rate.
    *   
    * @param sound SoundID (loaded in the HashMap)
    * @param rate is the rate.  
    */    
   public static void playSound(int sound, float rate) {   
	   //calculate current volume based on device volume settings
       float volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) 
       / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
       // A key that loadSounds never stored gives null here, which fails on unboxing. Only key 1
       // is loaded.
       soundPool.play(
               sounds.get(sound),
               volume, // left volume (float 0.0 to 1.0)
               volume, // right volume (float 0.0 to 1.0)
               1, // priority
               0, // loop (0 = none, -1= infinite)
               rate); 
   }   
       
   public static void init(Context passedContext) {    
       // 3 - STREAM_MUSIC audio stream type
       context = passedContext;
       // Allows up to 8 sounds playing at once on the music stream.
       soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0); 
       sounds = new HashMap<>();   
       audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
   }   
   
   public static void loadSounds() {
	   // SoundPool loads asynchronously, so a play issued right after this may be silent until
	   // loading finishes.
	   sounds.put(1, soundPool.load(context, R.raw.geiger, 1));  
   }
}
