/*
 * Plays the system key-click sound effect through the given activity's AudioManager; a single
 * static method with no state.
 */
package org.galdarix.common.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

/**
 * 描述：播放点击声音类. <br>
 */
public class SoundEffects
{
	//控制按键声音
    public static void playClickSound(Activity activity) {    
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);    
        am.playSoundEffect(AudioManager.FX_KEY_CLICK);    
    } 
}
