/*
 * Wraps one MediaPlayer for a single playback of a file path. The constructor creates the player
 * on the music stream and sets the data source. playSound registers a prepared listener that
 * starts playback and releases the player on completion, then prepares synchronously. Because the
 * player is released after completion or any failure, each instance plays once, and getDuration
 * reads from the same player.
 */
package com.talvefen.liferpgmissions;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

public class SoundFilePlayer {

    String mFilePath;
    MediaPlayer mMediaPlayer;

    SoundFilePlayer(String fileName){

        mFilePath = fileName;

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mMediaPlayer.setDataSource(mFilePath);

        } catch (IOException e) {
            // A failed data source is only logged, and the player is kept.
            e.printStackTrace();
        }

    }

    public int getDuration(){
        return mMediaPlayer.getDuration();
    }

    public void playSound() {

        try {
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mMediaPlayer.start();

                    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            mediaPlayer.release();
                        }
                    });
                }
            });
            mMediaPlayer.prepare();
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            e.printStackTrace();
            // The player is released on any preparation error, so this instance cannot play again.
            mMediaPlayer.release();
        }

    }

}
