/*
 * Reads the configuration's language for the isZh, isDe and isKo checks, and owns a set of
 * MediaPlayers from initMedia to onDestroy. mIsBgm, the caller's own array, stays beside mPlayers
 * to tell background tracks from effects, so PlayMedia_Bomb can restart only the effects.
 */
package com.renlania.demogame;

import android.app.Activity;
import android.media.MediaPlayer;

/**
 * Base of every screen: the locale checks that pick localized art, and the screen's sounds.
 */
public class BaseActivity extends Activity {

    /** Set while the screen is off (WelcomeActivity's screen listener). */
    protected boolean mLockOff = false;

    private MediaPlayer[] mPlayers;
    private boolean[] mIsBgm;

    private String language() {
        // Only the language code is compared, so zh_CN and zh_TW both make isZh true.
        return getResources().getConfiguration().locale.getLanguage();
    }

    public boolean isZh() {
        return "zh".equals(language());
    }

    public boolean isDe() {
        return "de".equals(language());
    }

    public boolean isKo() {
        return "ko".equals(language());
    }

    /**
     * Parallel arrays, one player per track. A background track starts at once and, where
     * isRepeat says so, loops; the others are sound effects for PlayMedia_Bomb.
     */
    protected void initMedia(int[] ids, boolean[] isOpenBgm, boolean[] isRepeat) {
        // ids, isOpenBgm and isRepeat are read by the same index and must each be at least as long
        // as ids.
        mPlayers = new MediaPlayer[ids.length];
        mIsBgm = isOpenBgm;
        for (int i = 0; i < ids.length; i++) {
            mPlayers[i] = MediaPlayer.create(this, ids[i]);
            // MediaPlayer.create gives null when a track cannot be prepared; that slot stays null
            // and every loop here skips it.
            if (mPlayers[i] == null) {
                continue;
            }
            mPlayers[i].setLooping(isRepeat[i]);
            if (isOpenBgm[i]) {
                mPlayers[i].start();
            }
        }
    }

    /** Plays the sound effects from the start; the game thread calls it on a hit. */
    public void PlayMedia_Bomb() {
        for (int i = 0; mPlayers != null && i < mPlayers.length; i++) {
            if (!mIsBgm[i] && mPlayers[i] != null) {
                // Rewinds first, so an effect that is still playing starts over instead of
                // carrying on.
                mPlayers[i].seekTo(0);
                mPlayers[i].start();
            }
        }
    }

    /** Called by the game when a round's time is up; the game's screen shows the dialog. */
    public void onDialogShow() {
    }

    @Override
    protected void onDestroy() {
        for (int i = 0; mPlayers != null && i < mPlayers.length; i++) {
            if (mPlayers[i] != null) {
                mPlayers[i].release();
            }
        }
        // Released players must not be used again; with the array null, PlayMedia_Bomb's loop
        // stops at once.
        mPlayers = null;
        super.onDestroy();
    }
}
