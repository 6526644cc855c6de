// Stand-in for the Spotify Android player SDK's Player interface: the playing device as the app sees it.
package com.spotify.sdk.android.player;

public interface Player {

    interface OperationCallback {
        void onSuccess();

        void onError(Error error);
    }

    interface NotificationCallback {
        void onPlaybackEvent(PlayerEvent playerEvent);

        void onPlaybackError(Error error);
    }

    void playUri(OperationCallback callback, String uri, int index, int positionMs);

    void pause(OperationCallback callback);

    void resume(OperationCallback callback);

    void seekToPosition(OperationCallback callback, int positionMs);

    void skipToNext(OperationCallback callback);

    void setPlaybackBitrate(OperationCallback callback, PlaybackBitrate bitrate);

    void setConnectivityStatus(OperationCallback callback, Connectivity connectivity);

    void addConnectionStateCallback(ConnectionStateCallback callback);

    void addNotificationCallback(NotificationCallback callback);

    void login(String accessToken);

    PlaybackState getPlaybackState();

    Metadata getMetadata();
}
