/*
 * Builds the home screen's card list off the main thread and hands the result back on the UI
 * thread. load schedules loadCards through MainThread.runAsync. loadCards first checks storage
 * permission. It then collects cards from LocalVideoCardLoader, puts the FileVideoCardLoader cards
 * in front of them, and merges in cloud video cards and then cloud image cards, each placed by its
 * location field. Exactly one of the callback's methods is posted to the UI thread through
 * MainThread.runOnUiThread.
 */
package com.briroro.recorder;

import android.content.Context;

import java.util.ArrayList;

public class CardInfoLoader {

    public interface CardLoadCallback {
        void onNoPermission();

        void onLoaded(ArrayList<ListItem> items);
    }

    public static void load(final Context context,
                            final CardLoadCallback callback) {
        MainThread.runAsync(new Runnable() {
            @Override
            public void run() {
                loadCards(context, callback);
            }
        });
    }

    private static void loadCards(final Context context, final CardLoadCallback callback) {
        boolean hasPermission = PermissionEntry.checkAllGranted(context, PermissionType.PermissionGroups.storage);
        Logger.debug("CardInfoManager", "hasPermission:" + hasPermission);
        if (!hasPermission) {
            if (callback != null) {
                MainThread.runOnUiThread(callback::onNoPermission);
                return;
            }
        }

        Logger.debug("CardInfoManager", "start get video list");
        final ArrayList<ListItem> cards = new ArrayList<>();
        LocalVideoCardLoader localVideoLoader = new LocalVideoCardLoader();
        ArrayList<ListItem> localCards = localVideoLoader.loadCards(context);
        Logger.debug("CardInfoManager", "get local video list success size:" + localCards.size());
        cards.addAll(localCards);

        FileVideoCardLoader fileVideoLoader = new FileVideoCardLoader();
        ArrayList<ListItem> repairCards = fileVideoLoader.loadCards(context);
        Logger.debug("CardInfoManager", "get repair video list success size:" + repairCards.size());
        // addAll at index 0 keeps the repair cards in their own order ahead of every local card:
        // local [L1, L2] plus repair [R1, R2] gives [R1, R2, L1, L2].
        cards.addAll(0, repairCards);

        CloudVideoCardLoader cloudLoader = new CloudVideoCardLoader();
        ArrayList<ListItem> cloudCards = cloudLoader.loadCards(context);
        Logger.debug("CardInfoManager", "get video card success =" + (cloudCards != null));
        if (cloudCards != null) {
            for (ListItem cloud : cloudCards) {
                // The cast requires every item from CloudVideoCardLoader to carry
                // CloudVideoCardData; any other payload throws ClassCastException on this
                // background thread.
                final CloudVideoCardLoader.CloudVideoCardData cloudData = (CloudVideoCardLoader.CloudVideoCardData) cloud.getData();
                int location = cloudData.location;
                // Each location-0 card is inserted at index 0, so several of them end up in
                // reverse order: C1 then C2 gives [C2, C1, ...]. Location 1 and every other value
                // append to the end.
                if (location == 0) {
                    cards.add(0, cloud);
                } else if (location == 1) {
                    cards.add(cards.size(), cloud);
                } else {
                    cards.add(cards.size(), cloud);
                }
            }
        }

        CloudImageCardLoader cloudImageLoader = new CloudImageCardLoader();
        ArrayList<ListItem> cloudImageCards = cloudImageLoader.loadImageCards(context);
        Logger.debug("CardInfoManager", "get image card success =" + (cloudImageCards != null));
        if (cloudImageCards != null) {
            for (ListItem cloudImage : cloudImageCards) {
                final CloudImageCardLoader.ImageCardData imageCardData = (CloudImageCardLoader.ImageCardData) cloudImage.getData();
                int location = imageCardData.location;
                // Image cards are merged after the video cloud cards, so a location-0 image card
                // lands ahead of any location-0 video card.
                if (location == 0) {
                    cards.add(0, cloudImage);
                } else if (location == 1) {
                    cards.add(cards.size(), cloudImage);
                } else {
                    cards.add(cards.size(), cloudImage);
                }
            }
        }

        // cards is final so the posted Runnable can capture it; the UI callback receives this same
        // list instance.
        if (callback != null) {
            MainThread.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onLoaded(cards);
                }
            });
        }
    }
}
