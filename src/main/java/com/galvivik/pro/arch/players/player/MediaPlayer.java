/*
 * Contract between the player screens and the playback wrapper around an ExoPlayer Player. In
 * MediaPlayerImpl, play does nothing until createPlayer has built a player, and getPlayer is null
 * until then or after releasePlayer. Item titles go to the LiveData passed to setLiveData, and
 * user pause and resume plus automatic advances go to the listener.
 */
package com.galvivik.pro.arch.players.player;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;

import com.galvivik.pro.model.FileManagerItem;
import com.google.android.exoplayer2.Player;

import java.util.ArrayList;

public interface MediaPlayer {

    @NonNull
    Player createPlayer(@NonNull Context context);

    @Nullable
    Player getPlayer();

    void play(@NonNull ArrayList<FileManagerItem> files, int startPosition);

    void play(@NonNull Uri uri);

    void setLiveData(@NonNull MutableLiveData<String> titles);

    void setListener(@NonNull MediaPlayerImpl.MediaPlayerListener listener);

    void resumePlayer();

    void pausePlayer();

    void releasePlayer();
}
