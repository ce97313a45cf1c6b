/*
 * Shows one level of a music library in a RecyclerView and lets the user play, queue, download and
 * delete tracks from it. A level is the selected device's menu, a linear or grid list of
 * categories, or an item list headed by its parent album. In tab mode rows arrive page by page
 * from a DLNA browse run on background threads, started when the device session listener reports
 * certain operations; otherwise they are read from the download manager's local store. Taps go out
 * through ParentListener to open deeper lists and through the activity's MusicListListener to
 * start playback, and confirmation dialogs report back through onDialogButton with their tag as
 * the action. Download, browse and artwork callbacks post to the main thread before redrawing
 * rows, and cancel flags set in onDetach mute callbacks that arrive late.
 */
package com.zennolor.ap.hebd.ford.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennolor.app.hebd.ford.DeviceSettings;
import com.zennolor.app.hebd.ford.ForDigaApplication;
import com.zennolor.ap.hebd.ford.analytics.AnalyticsTracker;
import com.zennolor.ap.hebd.ford.api2.RequestManager;
import com.zennolor.ap.hebd.ford.auth.AppPreferences;
import com.zennolor.ap.hebd.ford.auth.DeviceHistory;
import com.zennolor.ap.hebd.ford.cache2.ImageCache;
import com.zennolor.ap.hebd.ford.connection.DeviceSessionManager;
import com.zennolor.ap.hebd.ford.dlna.NetworkMonitor;
import com.zennolor.ap.hebd.ford.dlna.browse.BrowseClient;
import com.zennolor.ap.hebd.ford.dlna.browse.BrowseTaskManager;
import com.zennolor.ap.hebd.ford.download.DownloadManager;
import com.zennolor.ap.hebd.ford.jni.DmpContentsResponse;
import com.zennolor.ap.hebd.ford.cache.AudioContent;
import com.zennolor.ap.hebd.ford.cache.AudioContentParser;
import com.zennolor.ap.hebd.ford.metadata.ResourceInfo;
import com.zennolor.ap.hebd.ford.playback.RendererManager;
import com.zennolor.ap.hebd.ford.player.PlaybackController;
import com.zennolor.ap.hebd.ford.util.UrlConstants;
import com.zennolor.ap.hebd.ford.ui.utility.CheckedLinearLayout;
import com.zennolor.ap.hebd.ford.ui.utility.ColumnCounter;
import com.zennolor.ap.hebd.ford.ui.utility.FordNotifier;
import com.zennolor.ap.hebd.ford.ui.utility.MessageDialogFragment;
import com.zennolor.ap.hebd.ford.ui.utility.DialogFragmentBase;
import com.zennolor.dokodemodiga.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.TimerTask;

/**
 * Fragment to provide Music list view to user.
 * List items are AudioContent objects.
 */
public class MusicListFragment extends BaseFragment implements MessageDialogFragment.ButtonClickListener {

    /**
     * Action names used as the tag of each dialog shown by showConfirmDialog. onDialogButton
     * compares the returned tag against them to decide what a positive answer does. ERROR_ACTION
     * has no branch there, so its dialogs only close.
     */
    private static String DELETE_ACTION = "delete";
    private static String DELETE_ALL_ACTION = "delete_all";
    private static String DOWNLOAD_ACTION = "download";
    private static String SUMMARY_DOWNLOAD_ACTION = "summarydl";
    private static String PLAY_ACTION = "play";
    private static String ERROR_ACTION = "error";

    /**
     * Object ids of the fixed category entries in the device menu. A row's id picks both its icon
     * and the list type and menu opened on tap. loadContentList compares the category key against
     * them to tell a whole category from one entry inside it.
     */
    private static String AUDIO_ALBUM_TYPE = "AUDIO_ALBUM";
    private static String AUDIO_ARTIST_TYPE = "AUDIO_ARTIST";
    private static String AUDIO_GENRE_TYPE = "AUDIO_GENRE";
    private static String AUDIO_COMPOSER_TYPE = "AUDIO_COMPOSER";
    private static String AUDIO_PLAYLIST_TYPE = "AUDIO_PLAYLIST";

    /**
     * Timer task installed by reloadAndShow and resumePolling. Each run reports the music list to
     * analytics, with the limited-mode flag and isDownloadOnly, only while isPollingPending holds.
     * It then marks the report sent, so later runs stay silent until that flag changes.
     */
    public class RefreshTask extends TimerTask {
        public RefreshTask() {
        }

        @Override
        public void run() {
            if (isPollingPending()) {
                AnalyticsTracker.getInstance().trackMusicList(application.isLimitedMode(), isDownloadOnly);
                setSent(true);
            }
        }
    }

    /**
     * Adapter over the fragment's items field, which it reads fresh on every call, so code that
     * replaces the list reference only has to notify. It adds one trailing position for the shared
     * loading cell and tracks the checked row through the fragment's selectedPosition.
     */
    private class MusicListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Context context = null;
        private LayoutInflater inflater = null;

        public MusicListAdapter(Context context) {
            this.context = context;
	        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * One more than the number of items, so the last position always hosts the loading cell.
         * An empty list still yields a count of 1: the loading cell alone.
         */
        @Override
        public int getItemCount() {
            return items.size() + 1;
        }

        /**
         * Chooses a layout for each position. The trailing position is the loading cell (4), list
         * type 0 gives linear rows (1) and type 1 gives grid cells (2). In type 2 a container at
         * position 0 is the header (0) and every other row is a track row (3). For items [album,
         * t1, t2] in type 2 the types are 0, 3, 3, and then 4 at position 3.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == getTrackCount()) {
                return 4;
            } else if (params.listType == 0) {
                return 1;
            } else if (params.listType == 1) {
                return 2;
            } else if ((params.listType == 2) && (position == 0) && (items.get(position).isContainer())) {
                return 0;
            }
            return 3;
        }

        /**
         * Linear scan for the row whose device id and reference id both match, returning its index
         * in items or -1. Download callbacks use it to map a task back to its row. Both arguments
         * must be non-null because equals is called on them.
         */
        public int indexOfItem(String deviceId, String resourceId) {
            for (int i = 0; i < items.size(); i++) {
                AudioContent item = items.get(i);
                if (deviceId.equals(item.getDeviceId()) && resourceId.equals(item.getReferenceId())) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * The header and loading-cell holders wrap the single views inflated in onCreateView
         * instead of inflating new ones, so each exists once per list. Linear, grid and track rows
         * each get a freshly inflated cell, and an unknown view type returns null.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            if (viewType == 0) {
                return new HeaderViewHolder(headerLayout);
            } else if (viewType == 1) {
                return new LinearViewHolder(inflater.inflate(R.layout.musiclist_linearlist_cell, viewGroup, false));
            } else if (viewType == 2) {
                return new GridViewHolder(inflater.inflate(R.layout.musiclist_gridlist_cell, viewGroup, false));
            } else if (viewType == 3) {
                return new ItemViewHolder(inflater.inflate(R.layout.musiclist_itemlist_cell, viewGroup, false));
            } else if (viewType == 4) {
                return new EmptyViewHolder(loadingCell);
            }
            return null;
        }

        /**
         * Binds one row by its view type. Header and loading-cell rows bind nothing, because their
         * views are set up in onCreateView and by the browse callbacks. The other rows install
         * click handlers that capture this position and item, so a later rebind replaces them.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            int viewType = getItemViewType(position);
	        if (viewType == 0) {
		        final HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
            } else if (viewType == 4) {
                final EmptyViewHolder holder = (EmptyViewHolder) viewHolder;
            } else if (viewType == 1) {
                final AudioContent item = items.get(position);
		        final LinearViewHolder holder = (LinearViewHolder) viewHolder;

                // Device menu rows map the fixed category ids to a list type and menu. For
                // example, the album id opens a type 1 grid with menu 1, the artist id opens a
                // type 0 list with menu 2, and any other id opens a type 2 item list with menu -1.
                if (params.selectedMenu == 0) {
                    holder.mainLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (item.getObjectId().equals(AUDIO_ALBUM_TYPE)) {
                                navigateToList(1, item.getTitle(), 1, item);
                            } else if (item.getObjectId().equals(AUDIO_ARTIST_TYPE)) {
                                navigateToList(0, item.getTitle(), 2, item);
                            } else if (item.getObjectId().equals(AUDIO_GENRE_TYPE)) {
                                navigateToList(0, item.getTitle(), 3, item);
                            } else if (item.getObjectId().equals(AUDIO_COMPOSER_TYPE)) {
                                navigateToList(0, item.getTitle(), 4, item);
                            } else if (item.getObjectId().equals(AUDIO_PLAYLIST_TYPE)) {
                                navigateToList(0, item.getTitle(), 5, item);
                            } else {
                                navigateToList(2, item.getTitle(), -1, item);
                            }
                        }
                    });

                    // Each fixed category gets its own icon, and any other entry gets the folder
                    // icon, using the same id comparisons as the click handler above.
                    if (item.getObjectId().equals(AUDIO_ALBUM_TYPE)) {
                        holder.albumArtImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icn_music_cd));
                    } else if (item.getObjectId().equals(AUDIO_ARTIST_TYPE)) {
                        holder.albumArtImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icn_music_artist));
                    } else if (item.getObjectId().equals(AUDIO_GENRE_TYPE)) {
                        holder.albumArtImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icn_music_genre));
                    } else if (item.getObjectId().equals(AUDIO_COMPOSER_TYPE)) {
                        holder.albumArtImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icn_music_composer));
                    } else if (item.getObjectId().equals(AUDIO_PLAYLIST_TYPE)) {
                        holder.albumArtImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icn_music_playlist));
                    } else {
                        holder.albumArtImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_folder));
                    }
                    holder.titleText.setText(item.getTitle());
                    holder.arrowImage.setVisibility(View.VISIBLE);
                } else if (params.selectedMenu == 2) {
                    holder.mainLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The previous position is redrawn only when it is a real row that
                            // differs from this one, so it rebinds unchecked. This row is checked
                            // directly because it is already on screen.
                            int prevPos = selectedPosition;
                            selectedPosition = position;	//Array position
                            if ((prevPos >= 0) && (prevPos < getTrackCount()) && (prevPos != position)) {
                                adapter.notifyItemChanged(prevPos);
                            }
                            holder.mainLayout.setChecked(true);
                            navigateToList(1, item.getTitle(), params.selectedMenu, item);
                        }

                    });

                    // A rebind restores the checked state from selectedPosition, because a
                    // recycled view keeps whatever state it last showed.
                    if (selectedPosition == position) {
                        holder.mainLayout.setChecked(true);
                    } else {
                        holder.mainLayout.setChecked(false);
                    }

	                // The resource id tag lets ImageLoadCallback drop artwork that arrives after
	                // this view was rebound to another item. The cache key joins device id and
	                // resource id with an underscore. On a miss the placeholder is shown, and a
	                // load is requested only when the item has remote or local artwork.
	                holder.albumArtImage.setTag(item.getResourceId());
	                Bitmap bitmap = ImageCache.getInstance().getBitmap(
		                item.getDeviceId() + "_" + item.getResourceId(), "artwork" );
	                if (bitmap != null) {
		                holder.albumArtImage.setImageBitmap(bitmap);
	                } else {
		                holder.albumArtImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.tmb_music_artwork_white));
		                if ((item.hasRemoteArtwork()) || (item.hasLocalArtwork())) {
			                loadArtwork(item, holder.albumArtImage);
		                }
	                }

                    holder.favoriteButton.setVisibility(View.VISIBLE);
                    // Favorite button. A tap is debounced first, and only then does it act.
                    holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        // Rapid taps are filtered by isDebounceElapsed against the time of the last
                        // accepted tap.
                        if (!isDebounceElapsed(lastClickTime)) { return; }
                        lastClickTime = System.currentTimeMillis();

                            // In limited mode the activity handles the tap. Otherwise the activity
                            // is asked to confirm the entry's title, with %2F decoded to a slash,
                            // and the runnable records favorite action 5 when that dialog is
                            // destroyed.
                            if (ForDigaApplication.getInstance().isLimitedMode()) {
                                musicListListener.onLimitedMode();
                            } else {
                                String mess = getString(R.string.input_keyword_dialog_message_for_artist);
                                musicListListener.showConfirmDialog(false, item.getTitle().replace("%2F", "/"), mess, new Runnable() {
                                    @Override
                                    public void run() {
                                        AnalyticsTracker.getInstance().trackFavoriteAction(5);
                                    }
                                });
                            }
                        }
                    });
                } else if (params.selectedMenu == 5) {
                    // Playlist rows (menu 5) open a type 2 item list for the playlist. They always
                    // show the playlist placeholder rather than fetched artwork.
                    holder.mainLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int prevPos = selectedPosition;
                            selectedPosition = position;    //Array position
                            if ((prevPos >= 0) && (prevPos < getTrackCount()) && (prevPos != position)) {
                                adapter.notifyItemChanged(prevPos);
                            }
                            holder.mainLayout.setChecked(true);
                            navigateToList(2, item.getTitle(), params.selectedMenu, item);
                        }
                    });

                    if (selectedPosition == position) {
                        holder.mainLayout.setChecked(true);
                    } else {
                        holder.mainLayout.setChecked(false);
                    }

                    holder.albumArtImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.tmb_music_playlist));

                } else {
                    // The remaining menus hide the artwork and open a type 1 list. Menus 3 and 4
                    // pass the entry's title as the key, and the others pass null.
                    holder.mainLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int prevPos = selectedPosition;
                            selectedPosition = position;	//Array position
                            if ((prevPos >= 0) && (prevPos < getTrackCount()) && (prevPos != position)) {
                                adapter.notifyItemChanged(prevPos);
                            }

                            holder.mainLayout.setChecked(true);
                            if ((params.selectedMenu == 3) || (params.selectedMenu == 4)) {
                                navigateToList(1, item.getTitle(), params.selectedMenu, item);
                            } else {
                                navigateToList(1, null, params.selectedMenu, item);
                            }
                        }
                    });

                    if (selectedPosition == position) {
                        holder.mainLayout.setChecked(true);
                    } else {
                        holder.mainLayout.setChecked(false);
                    }

                    holder.albumArtImage.setVisibility(View.GONE);
                }

                // These two lines run after every branch, including the device menu. So each
                // linear row ends with its title shown with %2F decoded to a slash and with the
                // arrow set to GONE.
                holder.titleText.setText(item.getTitle().replace("%2F", "/"));
                holder.arrowImage.setVisibility(View.GONE);

            } else if (viewType == 2) {
                // A grid cell opens a type 2 item list titled with the fixed item-list string and
                // keeps the current menu. The item itself becomes the new list's parent.
                final AudioContent item = items.get(position);
	            final GridViewHolder holder = (GridViewHolder) viewHolder;
                holder.mainLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int prevPos = selectedPosition;
                        selectedPosition = position;	//Array position
                        if ((prevPos >= 0) && (prevPos < getTrackCount()) && (prevPos != position)) {
                            adapter.notifyItemChanged(prevPos);
                        }

                        holder.mainLayout.setChecked(true);
                        navigateToList(2, getString(R.string.music_itemlist_title), params.selectedMenu, item);
                    }
                });

                if (selectedPosition == position) {
                    holder.mainLayout.setChecked(true);
                } else {
                    holder.mainLayout.setChecked(false);
                }

	            holder.albumArtImage.setTag(item.getResourceId());
	            Bitmap bitmap = ImageCache.getInstance().getBitmap( item.getDeviceId()+"_"+item.getResourceId(),
		            "artwork" );
	            if (bitmap != null) {
		            holder.albumArtImage.setImageBitmap(bitmap);
	            } else {
		            holder.albumArtImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.tmb_music_artwork_white));
		            if ((item.hasRemoteArtwork()) || (item.hasLocalArtwork())) {
			            loadArtwork(item, holder.albumArtImage);
		            }
	            }

                // Title and artist both have %2F decoded; getArtistName must not return null here.
                holder.titleText.setText(item.getTitle().replace("%2F", "/"));
                holder.artistText.setText(item.getArtistName().replace("%2F", "/"));
            } else if (viewType == 3) {
                // Track rows. Tracks that cannot be played are greyed out and their submenu button
                // is made INVISIBLE, not GONE, so the row keeps the button's space.
                final AudioContent item = items.get(position);
                final ItemViewHolder holder = (ItemViewHolder) viewHolder;

	            if (item.isPlayable()) {
		            holder.trackNum.setTextColor(ContextCompat.getColor(application, R.color.gray));
		            holder.titleText.setTextColor(ContextCompat.getColor(application, R.color.black));
		            holder.submenuButton.setVisibility(View.VISIBLE);
	            } else {
		            holder.trackNum.setTextColor(ContextCompat.getColor(application, R.color.gray));
		            holder.titleText.setTextColor(ContextCompat.getColor(application, R.color.gray));
		            holder.submenuButton.setVisibility(View.INVISIBLE);
	            }

                holder.mainLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Rapid taps are dropped, as with the favorite button.
                        if (!isDebounceElapsed(lastClickTime)) {
                            return;
                        }
                        lastClickTime = System.currentTimeMillis();

                        // A playable track that is not downloaded is checked before it plays
                        // unless quality checks are skipped. It must have a selected resource:
                        // premium users get an error dialog, and other users get the premium offer
                        // with pendingAction 1, which showPending later reports as scene 12. That
                        // resource must also not be unsupported. Downloaded tracks skip these
                        // checks and the network check below.
                        if (item.isPlayable()) {
	                        if (!item.isDownloaded()) {
		                        if (!application.isQualityCheckSkipped()) {
			                        if (!item.hasSelectedItem(true)) {
				                        if (AppPreferences.isPremiumUser()) {
					                        Bundle bundle = new Bundle();
					                        bundle.putSerializable(MessageDialogFragment.titleKey, getString(R.string.music_play));
					                        bundle.putSerializable(MessageDialogFragment.messageKey, getString(R.string.music_error_play_setting_quality));
					                        bundle.putInt(MessageDialogFragment.typeKey, 1);
					                        bundle.putInt(MessageDialogFragment.positiveKey, R.string.ok);

					                        showConfirmDialog(bundle, ERROR_ACTION);
					                        return;
				                        } else {
					                        pendingAction = 1;
					                        showPremiumDialog(getString(R.string.music_play), getString(R.string.music_error_play_setting_quality_induction_premium));
					                        return;
				                        }
			                        }
			                        ResourceInfo info = item.selectItemForPlayback(true);
			                        if (info != null && info.isUnsupported()) {
				                        Bundle bundle = new Bundle();
				                        bundle.putSerializable(MessageDialogFragment.titleKey, getString(R.string.music_play));
				                        bundle.putSerializable(MessageDialogFragment.messageKey, getString(R.string.music_error_play_unsupported));
				                        bundle.putInt(MessageDialogFragment.typeKey, 1);
				                        bundle.putInt(MessageDialogFragment.positiveKey, R.string.ok);

				                        showConfirmDialog(bundle, ERROR_ACTION);
				                        return;
			                        }
		                        }
                                if (!AppPreferences.isAudioStreamingMobile()) {
                                    // Network type 2 with mobile playback disabled asks the user
                                    // first. The positive answer reaches onDialogButton as
                                    // PLAY_ACTION, which turns the setting on and plays the item
                                    // passed through contentKey.
                                    if (NetworkMonitor.getInstance().getNetworkType() == 2) {
                                        Bundle bundle = new Bundle();
                                        bundle.putSerializable(MessageDialogFragment.titleKey, null);
                                        bundle.putSerializable(MessageDialogFragment.messageKey, getString(R.string.music_play_mobile));
                                        bundle.putSerializable(MessageDialogFragment.contentKey, item.getContentInfo());

                                        bundle.putInt(MessageDialogFragment.positiveKey, R.string.preference_change_now);
                                        bundle.putInt(MessageDialogFragment.negativeKey, R.string.preference_change_after);
                                        bundle.putInt(MessageDialogFragment.recommendKey, DialogInterface.BUTTON_NEGATIVE);

                                        showConfirmDialog(bundle, PLAY_ACTION);
                                        return;
                                    }
                                }
	                        }

                            //Play the selected track
                            adapter.notifyDataSetChanged();
                            // Passes the whole items list and the adapter position. In item lists
                            // position 0 holds the parent header, so the position is also the
                            // track's index in the list handed to the activity.
                            playTrackAt(items, position);
                        } else {
                            // Tracks that cannot be played show a one-button notice. Its wording
                            // depends on whether the list is the server tab or downloaded content.
                            messageDialogFragment = new MessageDialog();
                            messageDialogFragment.setFragmentOwner(self);

                            if (params.isTab) {
                                messageDialogFragment.setMessage(getString(R.string.music_error_play_unsupported));
                            } else {
                                messageDialogFragment.setMessage(getString(R.string.music_error_play_unsupported_for_downloaded_content));
                            }
                            messageDialogFragment.show(getFragmentManager(), null);
                        }
                    }
                });

	            holder.titleText.setText(item.getTitle().replace("%2F", "/"));

                // Playlist item lists show artwork and artist in place of the track number. The
                // artwork is loaded the same way as in the linear and grid rows.
                if (params.selectedMenu == 5) {
                    holder.trackNumLayout.setVisibility(View.GONE);
                    holder.albumArtImage.setVisibility(View.VISIBLE);

                    holder.albumArtImage.setTag(item.getResourceId());
                    Bitmap bitmap = ImageCache.getInstance().getBitmap( item.getDeviceId()+"_"+item.getResourceId(),
                            "artwork" );
                    if (bitmap != null) {
                        holder.albumArtImage.setImageBitmap(bitmap);
                    } else {
                        holder.albumArtImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.tmb_music_artwork_white));
                        if ((item.hasRemoteArtwork()) || (item.hasLocalArtwork())) {
                            loadArtwork(item, holder.albumArtImage);
                        }
                    }
                    holder.artistText.setVisibility(View.VISIBLE);
                    holder.artistText.setText(item.getArtistName().replace("%2F", "/"));
                } else {
	                holder.trackNumLayout.setVisibility(View.VISIBLE);
	                holder.artistText.setVisibility(View.GONE);
	                // A labeled block, so the renderer branches can break out once they have set
	                // an icon and skip the fallback that shows the track number. If the controller
	                // is not on this track or is inactive, a local, connected renderer whose
	                // current item equals this row shows playing or paused. Anything else shows
	                // the number. When the controller is on this track and active, its playing
	                // flag alone picks the icon.
	                playState:
	                {
		                if (!playerManager.isCurrentTrack(item) || !playerManager.isActive()) {
			                if (RendererManager.getInstance().isLocalPlayer()
				                && RendererManager.getInstance().isConnected()
				                && item.equals(RendererManager.getInstance().getCurrentItem())) {
				                if (RendererManager.getInstance().isPlaying()) {
					                holder.playingImage.setVisibility(View.VISIBLE);
					                holder.pauseImage.setVisibility(View.GONE);
					                holder.trackNum.setVisibility(View.GONE);
					                break playState;
				                } else if (RendererManager.getInstance().isPaused() || RendererManager.getInstance().isPausing()) {
					                holder.playingImage.setVisibility(View.GONE);
					                holder.pauseImage.setVisibility(View.VISIBLE);
					                holder.trackNum.setVisibility(View.GONE);
					                break playState;
				                }
			                }
			                holder.playingImage.setVisibility(View.GONE);
			                holder.pauseImage.setVisibility(View.GONE);

			                holder.trackNum.setText(item.getTrackNumber());
			                holder.trackNum.setVisibility(View.VISIBLE);
		                } else {
			                if (!playerManager.isPlaying()) {
				                holder.playingImage.setVisibility(View.GONE);
				                holder.pauseImage.setVisibility(View.VISIBLE);
			                } else {
				                holder.playingImage.setVisibility(View.VISIBLE);
				                holder.pauseImage.setVisibility(View.GONE);
			                }

			                holder.trackNum.setVisibility(View.GONE);
		                }
	                }
                }

                // Replaces any open submenu before showing a new one for this track. The item goes
                // in the submenu argument, and the fragment goes in through a weak reference.
                holder.submenuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (submenuDialog != null) {
                            submenuDialog.dismiss();
                            submenuDialog = null;
                        }
                        submenuDialog = new SubMenuDialog();

                        Bundle bundle = new Bundle();
                        bundle.putSerializable("submenu", item);
                        submenuDialog.setArguments(bundle);
                        submenuDialog.setFragmentOwner(self);
                        submenuDialog.show(getFragmentManager(), null);
                    }
                });

	            // The download column is bound last, after the play state, so it reflects the
	            // current download manager status.
	            bindItemRow(item, holder);
            }
        }

        /**
         * Sets a track row's download column and its three click handlers. Playlist lists (menu 5)
         * hide the column. Otherwise it is visible only when the track's album, with %2F decoded,
         * equals the parent's title, which needs parentObject to be non-null.
         */
        private void bindItemRow(final AudioContent item, final ItemViewHolder holder) {
            if (params.selectedMenu == 5) {
                holder.walDownloadLayout.setVisibility(View.GONE);
                return;
            }

            if (!params.parentObject.getTitle().equals(item.getAlbum().replace("%2F", "/"))) {
                holder.walDownloadLayout.setVisibility(View.GONE);
            } else {
                holder.walDownloadLayout.setVisibility(View.VISIBLE);
            }

            // Set download status
            DownloadManager.DownloadStatus state = downloadManager.getDownloadStatus(item);

            // Maps status to the column's controls. DOWNLOADABLE shows an enabled download icon,
            // CANCELABLE an enabled progress bar, NONCANCELABLE a disabled progress bar, COMPLETE
            // a disabled download icon and ERROR the error icon. INVISIBLE and any other status
            // hide all three.
            if (state != DownloadManager.DownloadStatus.INVISIBLE) {
	            if (state == DownloadManager.DownloadStatus.DOWNLOADABLE) {
                    holder.walDownloadImage.setVisibility(View.VISIBLE);
                    holder.walDownloadImage.setEnabled(true);
                    holder.walDownloadProgress.setVisibility(View.INVISIBLE);
                    holder.walErrorImage.setVisibility(View.INVISIBLE);
	            } else if (state == DownloadManager.DownloadStatus.CANCELABLE) {
                    holder.walDownloadImage.setVisibility(View.INVISIBLE);
                    holder.walDownloadProgress.setVisibility(View.VISIBLE);
                    holder.walDownloadProgress.setProgress(item.getDownloadProgress());
                    holder.walDownloadProgress.setEnabled(true);
                    holder.walErrorImage.setVisibility(View.INVISIBLE);
	            } else if (state == DownloadManager.DownloadStatus.NONCANCELABLE) {
		            holder.walDownloadImage.setVisibility(View.INVISIBLE);
		            holder.walDownloadProgress.setVisibility(View.VISIBLE);
		            holder.walDownloadProgress.setProgress(item.getDownloadProgress());
		            holder.walDownloadProgress.setEnabled(false);
                    holder.walErrorImage.setVisibility(View.INVISIBLE);
	            } else if (state == DownloadManager.DownloadStatus.COMPLETE) {
                    holder.walDownloadImage.setVisibility(View.VISIBLE);
                    holder.walDownloadImage.setEnabled(false);
                    holder.walDownloadProgress.setVisibility(View.INVISIBLE);
                    holder.walErrorImage.setVisibility(View.INVISIBLE);
	            } else if (state == DownloadManager.DownloadStatus.ERROR) {
                    holder.walDownloadImage.setVisibility(View.INVISIBLE);
                    holder.walDownloadProgress.setVisibility(View.INVISIBLE);
                    holder.walErrorImage.setVisibility(View.VISIBLE);
                    holder.walErrorImage.setEnabled(true);
	            } else {
                    holder.walDownloadImage.setVisibility(View.INVISIBLE);
                    holder.walDownloadProgress.setVisibility(View.INVISIBLE);
                    holder.walErrorImage.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.walDownloadImage.setVisibility(View.INVISIBLE);
                holder.walDownloadProgress.setVisibility(View.INVISIBLE);
                holder.walErrorImage.setVisibility(View.INVISIBLE);
            }

            // Download button
            holder.walDownloadImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same mobile-network gate as playback. The positive answer reaches
                    // onDialogButton as DOWNLOAD_ACTION, which enables mobile downloads and
                    // starts this item.
                    if (!AppPreferences.isAudioDownloadMobile()) {
                        if (NetworkMonitor.getInstance().getNetworkType() == 2) {
                            Bundle bundle = new Bundle();
                            bundle.putSerializable(MessageDialogFragment.titleKey, null);
                            bundle.putSerializable(MessageDialogFragment.messageKey, getString(R.string.music_download_mobile));
                            bundle.putSerializable(MessageDialogFragment.contentKey, item.getContentInfo());

                            bundle.putInt(MessageDialogFragment.positiveKey, R.string.preference_change_now);
                            bundle.putInt(MessageDialogFragment.negativeKey, R.string.preference_change_after);
                            bundle.putInt(MessageDialogFragment.recommendKey, DialogInterface.BUTTON_NEGATIVE);

                            showConfirmDialog(bundle, DOWNLOAD_ACTION);
                            return;
                        }
                    }
                    // Reached when mobile downloads are allowed or the network type is not 2. The
                    // track is queued together with the list's parent object.
                    downloadManager.enqueue(item, params.parentObject);
                }
            });

            // Cancel button
            holder.walDownloadProgress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The progress bar doubles as the cancel button. For NONCANCELABLE it is
                    // disabled, so this handler does not fire.
                    downloadManager.cancelTask(item);
                }
            });

            // Error button
            holder.walErrorImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                // The stored error code is read and cleared before it is acted on. Code 7 shows
                // the premium offer with pendingAction 2, which showPending reports as scene 15.
                // Code 6 shows the manager's message as it is, and any other code wraps it in the
                // download-error format. In each case the task is reset afterwards.
                int code = downloadManager.getErrorCode(item.getReferenceId());
                String mess = downloadManager.getErrorMessage(code);
                downloadManager.clearError(item.getReferenceId());

                if (code == 7) {
                    pendingAction = 2;
                    showPremiumDialog(getString(R.string.download), mess);
                } else {
                    if (code != 6) {
                        mess = getString(R.string.music_download_error, mess);
                    }

                    // Display error message.
                    showMessageDialog(mess);
                }
                // Reset error status
                downloadManager.resetTask(item);
                }
            });
        }

        /**
         * Count of real rows, which is also the loading cell's position. The selection handlers
         * use it as the exclusive upper bound for redrawing a previous row.
         */
        public int getTrackCount() {
            return items.size();
        }
    }

	/**
	 * Holder around the one shared header view. The fragment itself drives most of these views
	 * through fields it looks up in onCreateView.
	 */
	private class HeaderViewHolder extends RecyclerView.ViewHolder {
		public RelativeLayout mainLayout;
        public ImageView albumArtImage;
		public ProgressBar thumbnailProgress;
        public TextView headerTitle;
        public TextView headerArtist;
		public RelativeLayout summaryDownloadLayout;
		public TextView summaryDownloadText;
		public ImageView walDownloadImage;
		public ImageView walErrorImage;
		public ProgressBar walBrowsingProgress;
		public ImageView submenuButton;

		public HeaderViewHolder(View v) {
			super(v);
			mainLayout = (RelativeLayout)v.findViewById(R.id.main_layout);
			albumArtImage = (ImageView)v.findViewById(R.id.albumart_image);
			thumbnailProgress = (ProgressBar)v.findViewById(R.id.thumbnail_progressBar);
            headerTitle = (TextView)v.findViewById(R.id.music_header_title);
            headerArtist = (TextView)v.findViewById(R.id.music_header_artist);
			summaryDownloadLayout= (RelativeLayout)v.findViewById(R.id.summary_download_layout);
			summaryDownloadText = (TextView)v.findViewById(R.id.summary_download_button_text);
	        walDownloadImage = (ImageView)v.findViewById(R.id.wal_download_img);
	        walErrorImage = (ImageView)v.findViewById(R.id.wal_error_img);
	        walBrowsingProgress = (ProgressBar)v.findViewById(R.id.wal_browsing_progress);
	        submenuButton = (ImageView)v.findViewById(R.id.submenu);
		}
	}

	/**
	 * Holder for the shared loading cell; it needs no views of its own.
	 */
	private class EmptyViewHolder extends RecyclerView.ViewHolder {
		public EmptyViewHolder(View v) {
			super(v);
		}
	}

	/**
	 * Row holder for linear lists; mainLayout is a checkable layout so a tapped row can stay
	 * marked.
	 */
	private class LinearViewHolder extends RecyclerView.ViewHolder {
		public CheckedLinearLayout mainLayout;
        public ImageView albumArtImage;
        public TextView titleText;
        public ImageView arrowImage;
        public ImageView favoriteButton;

		public LinearViewHolder(View v) {
			super(v);
			mainLayout = (CheckedLinearLayout)v.findViewById(R.id.main_layout);
            albumArtImage = (ImageView)v.findViewById(R.id.albumart_image);
            titleText = (TextView)v.findViewById(R.id.title_text);
            arrowImage = (ImageView)v.findViewById(R.id.arrow_image);
            favoriteButton = (ImageView)v.findViewById(R.id.favorite_button);
		}
	}

	/**
	 * Cell holder for grid lists, with the same checkable main layout as linear rows.
	 */
	private class GridViewHolder extends RecyclerView.ViewHolder {
		public CheckedLinearLayout mainLayout;
        public ImageView albumArtImage;
        public TextView titleText;
        public TextView artistText;

		public GridViewHolder(View v) {
			super(v);
			mainLayout = (CheckedLinearLayout)v.findViewById(R.id.main_layout);
            albumArtImage = (ImageView)v.findViewById(R.id.albumart_image);
            titleText = (TextView)v.findViewById(R.id.title_text);
            artistText = (TextView)v.findViewById(R.id.artist_text);
		}
	}

    /**
     * Row holder for track lists, including the play-state icons, the track number and the
     * download column.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout mainLayout;
        public FrameLayout trackNumLayout;
        public TextView trackNum;
        public ImageView playingImage;
        public ImageView pauseImage;
        public ImageView albumArtImage;
        public TextView titleText;
        public TextView artistText;
	    public RelativeLayout walDownloadLayout;
        public ImageView walDownloadImage;
        public ImageView walErrorImage;
        public ProgressBar walDownloadProgress;
	    public ImageView submenuButton;

        public ItemViewHolder(View v) {
            super(v);
            mainLayout = (LinearLayout)v.findViewById(R.id.main_layout);
            trackNumLayout = (FrameLayout)v.findViewById(R.id.track_num_layout);
            trackNum = (TextView)v.findViewById(R.id.track_num);
            playingImage = (ImageView)v.findViewById(R.id.playing_image);
            pauseImage = (ImageView)v.findViewById(R.id.pause_image);
            albumArtImage = (ImageView)v.findViewById(R.id.albumart_image);
            titleText = (TextView)v.findViewById(R.id.title_text);
            artistText = (TextView)v.findViewById(R.id.artist_text);
	        walDownloadLayout = (RelativeLayout)v.findViewById(R.id.wal_download_Layout);
            walDownloadImage = (ImageView)v.findViewById(R.id.wal_download_img);
            walErrorImage = (ImageView)v.findViewById(R.id.wal_error_img);
            walDownloadProgress = (ProgressBar)v.findViewById(R.id.wal_download_progress);
	        submenuButton = (ImageView)v.findViewById(R.id.submenu);
        }
    }

	/**
	 * Full-width dialog anchored to the bottom that offers actions for one track or, when the item
	 * is a container, for the whole list. It reads its item from the submenu argument in onCreate
	 * and reaches the owning fragment through a weak reference, so setFragmentOwner must be called
	 * before show.
	 */
	public static class SubMenuDialog extends DialogFragment {

		private WeakReference<MusicListFragment> fragmentRef = null;

		AudioContent item;

		public void setFragmentOwner(MusicListFragment fragment) {
			this.fragmentRef = new WeakReference<>(fragment);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			// Once the dialog exists, its window width is set to match the parent, replacing the
			// theme's width.
			super.onActivityCreated(savedInstanceState);
			// Calling set dialog width code here
			Dialog dialog = getDialog();
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
			dialog.getWindow().setAttributes(lp);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			// The arguments must carry the item under the submenu key; getArguments is not
			// null-checked here.
			super.onCreate(savedInstanceState);

			//Get parameters
			Bundle bundle = getArguments();
			item = (AudioContent)bundle.getSerializable("submenu");
			int style = DialogFragment.STYLE_NO_TITLE,
					theme = R.style.Theme_SubMenuDialog;
			setStyle(style,theme);
		}


		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Builds the menu views. A cache hit shows the artwork at once. A miss with artwork
			// available asks the owner to load it, and the tag lets the callback match it to this
			// item.
			View v = inflater.inflate(R.layout.dialog_music_submenu, container, false);

			ImageView artworkImage = (ImageView)v.findViewById(R.id.submenu_thumbnail);
			artworkImage.setTag(item.getResourceId());

			//If artwork exist in cache.
			Bitmap bitmap = ImageCache.getInstance().getBitmap( item.getDeviceId()+"_"+item.getResourceId(),
				"artwork" );
			if (bitmap != null) {
				artworkImage.setImageBitmap(bitmap);
			} else {
				if ((item.hasRemoteArtwork()) || (item.hasLocalArtwork())) {
					// Schedule to load the image,
					// will be called back by listener.
					fragmentRef.get().loadArtwork(item, artworkImage);
				} else {
					artworkImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.tmb_music_artwork_white));
				}
			}

			TextView title = (TextView)v.findViewById(R.id.submenu_Title);
			TextView album = (TextView)v.findViewById(R.id.submenu_Album);

			// A single track shows its title and a smaller grey album line. A container hides the
			// title line and shows its own title in the album line in larger black text.
			if (!item.isContainer()) {
				title.setVisibility(View.VISIBLE);
				title.setText(item.getTitle().replace("%2F", "/"));
				album.setText(item.getAlbum().replace("%2F", "/"));
				album.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray));
				album.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			} else {
				title.setVisibility(View.GONE);
				album.setText(item.getTitle().replace("%2F", "/"));
				album.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
				album.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			}
			TextView artist = (TextView)v.findViewById(R.id.submenu_Artist);
			artist.setText(item.getArtistName().replace("%2F", "/"));

			TextView removeplayqueue = (TextView)v.findViewById(R.id.submenu_remove_playqueue);
			removeplayqueue.setVisibility(View.GONE);

			// Play next: a track goes through playItem, a container plays the owner's whole list
			// through playAll. The submenu is dismissed afterwards through the owner's field.
			TextView playnext = (TextView)v.findViewById(R.id.submenu_play_next);
			playnext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!item.isContainer()) {
						fragmentRef.get().playItem(item);
					} else {
						fragmentRef.get().playAll(fragmentRef.get().items);
					}
					fragmentRef.get().submenuDialog.dismiss();
				}
			});

			// Play later works like play next but queues: queueItem for a track and queueAll for a
			// container.
			TextView addplayqueue = (TextView)v.findViewById(R.id.submenu_play_later);
			addplayqueue.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!item.isContainer()) {
						fragmentRef.get().queueItem(item);
					} else {
						fragmentRef.get().queueAll(fragmentRef.get().items);
					}
					fragmentRef.get().submenuDialog.dismiss();
				}
			});

			TextView delete = (TextView)v.findViewById(R.id.submenu_delete);
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Builds a delete confirmation that carries the item as content and recommends
					// the negative button. Containers use DELETE_ALL_ACTION and tracks
					// DELETE_ACTION, and onDialogButton handles both.
					Bundle bundle = new Bundle();

					bundle.putSerializable(MessageDialogFragment.titleKey, getString(R.string.delete));
					bundle.putSerializable(MessageDialogFragment.contentKey, item.getContentInfo());
					bundle.putInt(MessageDialogFragment.recommendKey, DialogInterface.BUTTON_NEGATIVE);

					if (item.isContainer()) {
						bundle.putSerializable(MessageDialogFragment.messageKey, getString(R.string.music_delete_download_content_album));
						fragmentRef.get().showConfirmDialog(bundle, DELETE_ALL_ACTION);
					} else {
						bundle.putSerializable(MessageDialogFragment.messageKey, getString(R.string.music_delete_download_content));
						fragmentRef.get().showConfirmDialog(bundle, DELETE_ACTION);
					}
				}
			});
			// Delete is offered only for entries that are not read-only and are either downloaded
			// or a container outside tab mode. The bottom background goes to whichever of delete
			// and play-later ends the visible group.
			if (!item.isReadOnly() && ((item.isDownloaded()) || (item.isContainer() && !fragmentRef.get().params.isTab))) {
				delete.setVisibility(View.VISIBLE);
				delete.setBackgroundResource(R.drawable.dialog_submenu_background_bottom);
			} else {
				delete.setVisibility(View.GONE);
				addplayqueue.setBackgroundResource(R.drawable.dialog_submenu_background_bottom);
			}

			TextView playlist = (TextView)v.findViewById(R.id.submenu_add_playlist);
			playlist.setVisibility(View.GONE);

			TextView cancel = (TextView)v.findViewById(R.id.submenu_cancel);
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fragmentRef.get().submenuDialog.dismiss();
				}
			});

			// Anchors the dialog window to the bottom of the screen.
			getDialog().getWindow().setGravity(Gravity.BOTTOM);

			return v;
		}
	}

	/**
	 * Non-cancelable one-button notice titled with the play string. setMessage must be called
	 * before it is shown, and its OK button only dismisses it.
	 */
	public static class MessageDialog extends DialogFragmentBase {

		private MessageDialog self = this;
		private WeakReference<MusicListFragment> fragmentRef = null;
		private String message;

		public void setFragmentOwner(MusicListFragment fragment) {
			this.fragmentRef = new WeakReference<>(fragment);
		}

		public void setMessage(String message) {
			this.message = message;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			setCancelable(false);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			TextView title = new TextView(getActivity());
			title.setText(getString(R.string.music_play));
			title.setGravity(Gravity.CENTER);
			int padding = getResources().getDimensionPixelSize(R.dimen.dialog_setting_padding);
			title.setPadding(padding, padding, padding, padding);
			builder.setCustomTitle(title);

			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_custom_single_button, null);
			builder.setView(layout);

			TextView message_text = (TextView)layout.findViewById(R.id.message);
			message_text.setText(message);

			TextView ok = (TextView)layout.findViewById(R.id.positive);
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					self.dismiss();
				}
			});
			return builder.create();
		}
    }

	/**
	 * This fragment, used inside anonymous listeners and passed to dialogs as their owner.
	 */
	private MusicListFragment self = this;

	/**
	 * Settings of this list, assigned only in the constructor, which onCreateView calls once with
	 * values read from the arguments. The outer class reads the private fields directly.
	 */
	public class ListParams {
		private int listType;
		private String listTitle;
		private int selectedMenu;
		private String categoryKey;
		private AudioContent parentObject;
		private boolean isTab;

        public ListParams(int type, String title, int menu, String key, AudioContent parent, boolean isTab) {
            listType = type;
            listTitle = title;
            selectedMenu = menu;
            categoryKey = key;
            parentObject = parent;
            this.isTab = isTab;
        }

        /**
         * listType itself is read directly through params.listType.
         */
        public int getSelectedMenu() {
            return selectedMenu;
        }

        public String getCategoryKey() {
            return categoryKey;
        }

        /**
         * The parent object's own parent id, or null when there is no parent object.
         */
        public String getParentKey() {
            if (parentObject != null) {
                return parentObject.getParentId();
            } else {
                return null;
            }
        }

        public boolean isTabMode() {
            return isTab;
        }
    }
    /**
     * Null until onCreateView runs. The adapter, listeners and lifecycle methods dereference it,
     * so they rely on the view having been created.
     */
    public ListParams params = null;

    /**
     * Implemented by an enclosing fragment. setParentListener picks it up only if the parent
     * implements it, so parentListener can stay null.
     */
    public interface ParentListener {
        public void onChildCreated();

	    public void onNavigate(boolean skipDateBack, int menu, String key, int list, AudioContent item, boolean isTab);

	    public boolean isActiveChild(MusicListFragment fragment);
    }

	/**
	 * Must be implemented by the host activity; onAttach throws otherwise. playTrackAt,
	 * showPlaybackContent and showPlaybackList receive the fragment's own list.
	 */
	public interface MusicListListener {
        public void playTrackAt(ArrayList<AudioContent> items, int index);

        public void onTrackSelected(AudioContent item);

        public void showPlaybackContent(AudioContent item);

	    public void playAll(ArrayList<AudioContent> items);

        public void showPlaybackList(ArrayList<AudioContent> items);

	    public void showConfirmDialog(boolean history, String text, String newKey, Runnable onDialogDestroy);

        public void onLimitedMode();
    }

	/**
	 * Layout manager chosen by setupGrid, setupLocalList or setupDeviceList; updateGridColumns and
	 * the layout listener change its span count only when it is a GridLayoutManager.
	 */
	private RecyclerView.LayoutManager layoutManager;
	private MusicListAdapter adapter = null;

	private FrameLayout loadingFrame = null;
	private TextView errorText = null;
	/**
	 * Rows shown by the adapter. In item lists index 0 is the parent album, used as the header.
	 * Several methods replace the list wholesale, so code must read this field each time rather
	 * than keep a reference.
	 */
	private ArrayList<AudioContent> items = new ArrayList<AudioContent>();
	private RelativeLayout headerLayout = null;
	private ImageView submenuButton = null;
	private RecyclerView recyclerView = null;
	/**
	 * Single loading cell view shown at the trailing position; browse callbacks toggle its
	 * visibility while pages are pending.
	 */
	private View loadingCell = null;
	/**
	 * Last item passed to refreshItem. Its row is redrawn when the player or renderer reports a
	 * state change.
	 */
	private AudioContent selectedItem = null;
	private RelativeLayout summaryDownloadLayout = null;
	private TextView summaryDownloadText = null;
	private ImageView walDownloadImage = null;
	private ProgressBar walDownloadProgress = null;
	private ProgressBar walBrowsingProgress = null;
	/**
	 * Time of the last accepted tap, shared by all debounced buttons, so a tap on one blocks a
	 * quick tap on another.
	 */
	private long lastClickTime = 0;

	/**
	 * Browse paging state. loadedCount sums NumberReturned over pages, and totalCount holds the
	 * latest TotalMatches. loadedCount above zero makes dmsBrowseListener ignore session events,
	 * and totalCount above zero makes onStart skip reconnecting.
	 */
	private int loadedCount = 0;
	private int totalCount = 0;

	/**
	 * Adapter position of the checked row, or -1 when none.
	 */
	private int selectedPosition = -1;

	/**
	 * At most one of each dialog is kept: new submenus and message dialogs replace the old one,
	 * and showPremiumDialog returns early while messageDialog is set.
	 */
	private SubMenuDialog submenuDialog = null;
    private AlertDialog messageDialog = null;
	private MessageDialog messageDialogFragment = null;

	private DownloadManager downloadManager = DownloadManager.getInstance();
    private PlaybackController playerManager = PlaybackController.getInstance();
	private ForDigaApplication application = ForDigaApplication.getInstance();
	private DeviceSessionManager sessionManager = DeviceSessionManager.getInstance();

	/**
	 * Counts session failures reported as operation 4: the first only shows loading, the next
	 * shows an error.
	 */
	private int errorRetryCount = 0;

    /* API */
    private BrowseClient dlnaBrowser = new BrowseClient();
    private RequestManager requestManager = null;
    private String currentDeviceId = null;

    /**
     * True between onStart and onStop.
     */
    private boolean isResumed = false;

    /**
     * Holds this fragment. showConfirmDialog sets it as the dialogs' target, so their buttons come
     * back to onDialogButton.
     */
    private Fragment parentFragment = this;

    /*
     * Listener codes for player.
     */
    private PlaybackController.PlaybackListener playerListener = new PlaybackController.PlaybackListener() {
        // Pause, resume, ready and stop redraw the affected row through refreshItem. A queue
        // change redraws every row, and the other events are ignored.
        @Override
        public void onPaused(AudioContent state) {
            refreshItem(state);
        }

        @Override
        public void onResumed(AudioContent state) {
            refreshItem(state);
        }

        @Override
        public void onTrackSelected(AudioContent state) {
        }

        @Override
        public void onTrackStarted(AudioContent state) {
        }

        @Override
        public void onTrackReady(AudioContent state) {
            refreshItem(state);
        }

        @Override
        public void onTrackAdvanced(AudioContent state) {
        }

	    @Override
	    public void onError(String error, ArrayList<String> data) {
	    }

        @Override
        public void onQueueChanged(ArrayList<AudioContent> list) {
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onStopped(AudioContent state) {
            refreshItem(state);
        }

	    @Override
	    public void onStatusChanged(AudioContent state, int code) {
	    }
    };

    /*
     * Listen for playstate change for RemoteController.
     */
    private RendererManager.StateCallback playStateListener = new RendererManager.StateCallback() {
        // Only item lists react. When the renderer reports no media or stopped, the last selected
        // item's row is redrawn so its play icon clears.
        @Override
        public void onStateChange(String state) {
            if (params.listType != 2) {
                return;
            }
            if ("NO_MEDIA_PRESENT".equals(state) || "STOPPED".equals(state)) {
                if (selectedItem != null) {
                    int index = items.indexOf(selectedItem);
                    recyclerView.getAdapter().notifyItemChanged(index);
                }
            }
        }
    };

	/*
     * Method to Refresh list.
     */
	private void refreshList() {
		// Starts the list over. In tab mode it clears the rows, shows the loader, seeds the header
		// for item lists other than playlists, and browses the first page. Otherwise it reads the
		// local store and shows either the rows or a no-contents error. With no category key it
		// shows a browse error.
		if (errorText.getVisibility() == View.VISIBLE) {
			errorText.setVisibility(View.GONE);
		}

		if (params.categoryKey != null) {
			if (params.isTab) {
				items.clear();

				//load from beginning
				recyclerView.setVisibility(View.GONE);
				loadingFrame.setVisibility(View.VISIBLE);

                // The parent object becomes row 0 so getItemViewType renders it as the header
                // before any page arrives.
                if ((params.listType == 2) && (params.selectedMenu != 5)) {
                    ArrayList<AudioContent> tmpList = new ArrayList<AudioContent>();
                    tmpList.add(params.parentObject);
                    items = tmpList;
                }

				adapter.notifyDataSetChanged();
				loadedCount = 0;
				// Paging restarts at zero with pages of PAGE_SIZE. The browse callback requests
				// each following page until totalCount is reached.
				loadPage(params.categoryKey, loadedCount, PAGE_SIZE);
			} else {
				items.clear();
				adapter.notifyDataSetChanged();

				// Local rows come back without the header, so for item lists the parent is
				// prepended before the list replaces items.
				ArrayList<AudioContent> cacheList = loadContentList();

				if (cacheList.size() > 0) {
					loadingFrame.setVisibility(View.GONE);
					errorText.setVisibility(View.GONE);
					recyclerView.setVisibility(View.VISIBLE);

                    // set musicheaderlayout when query result is not null
                    ArrayList<AudioContent> tmpList = new ArrayList<AudioContent>();

                    if (params.listType == 2) {
                        tmpList.add(params.parentObject);
                    }

                    for (AudioContent a: cacheList) {
                        tmpList.add(a);
                    }
                    items = tmpList;

                    recyclerView.getAdapter().notifyDataSetChanged();
				} else {
					String mess = getString(R.string.music_no_contents);
					showError(mess);
				}
			}
		} else {
			// A null category key means the arguments had no parent object, so nothing can be
			// browsed.
			String mess = getString(R.string.music_browse_error);
			showError(mess);
		}
	}

    /*
     * Fetch device menu list and setup it.
     */
    private void setupDeviceList() {
        // Builds the device menu list. The server menu is used in tab mode and the local menu
        // otherwise, and the adapter and layout are set up only when a device is selected.
        ArrayList<AudioContent> deviceList = null;
        DeviceSettings activeDevice = DeviceHistory.getSelectedDevice();
        if (activeDevice != null) {
            deviceList = params.isTab ? activeDevice.dlnaDevice.getServerMusicMenu(): activeDevice.dlnaDevice.getLocalMusicMenu();

            adapter = new MusicListAdapter(getActivity());

            layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);

            items = deviceList;

	        // When the saved footer function is 2, the title bar shows the device selector and the
	        // back key is hidden, since this is the top level.
	        if (AppPreferences.getLastFooterFunction() == 2) {
		        setHeaderMode(false, null);
		        hideBackKey();
	        }
        }
    }

    /*
     * Set up a linear list for the item view.
     */
    private void setupLocalList() {
        // Item lists always use a linear layout; with footer function 2 the title shows the list
        // title and the back key appears.
        adapter = new MusicListAdapter(getActivity());

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

	    if (AppPreferences.getLastFooterFunction() == 2) {
		    setHeaderMode(true, params.listTitle);
		    showBackKey();
	    }
    }

    /*
     * Load local contents specified by the selected condition.
     */
    private ArrayList<AudioContent> loadContentList() {
        // Picks the local query from the menu and category key. A key equal to a fixed category id
        // lists that category. A key from a category entry lists its albums when the parent's
        // parent id is that category. Any other case breaks to the album-tracks query at the end.
        // For example, menu 2 with an artist entry whose parent id is the artist category lists
        // that artist's albums.
        ArrayList<AudioContent> cacheList = new ArrayList<AudioContent>();
        // Requires an active device. The result of getSelectedDevice() is dereferenced directly.
        String deviceId = DeviceHistory.getSelectedDevice().dlnaDevice.getDeviceId();
        switch (params.selectedMenu) {
            case 1:
                if (params.categoryKey.equals(AUDIO_ALBUM_TYPE)) {
                    //browse all albums
                    return downloadManager.getAlbums(deviceId);
                }
                break;
            case 2:
                if (params.categoryKey.equals(AUDIO_ARTIST_TYPE)) {
                    //browse all artists
                    return downloadManager.getArtists(deviceId);
                } else {
                    if  (params.parentObject.getParentId().equals(AUDIO_ARTIST_TYPE)) {
                        //albums for the artist(Tap on Artists list)
                        return downloadManager.getArtistAlbums(deviceId, params.categoryKey);
                    }
                }
                break;
            case 3:
                if (params.categoryKey.equals(AUDIO_GENRE_TYPE)) {
                    //browse all genres
                    return downloadManager.getGenres(deviceId);
                } else {
                    if  (params.parentObject.getParentId().equals(AUDIO_GENRE_TYPE)) {
                        //albums for the genre(Tap on Genre list)
                        return downloadManager.getGenreAlbums(deviceId, params.categoryKey);
                    }
                }
                break;
            case 4:
                if (params.categoryKey.equals(AUDIO_COMPOSER_TYPE)) {
                    //browse all composers
                    return downloadManager.getCreators(deviceId);
                } else {
                    if  (params.parentObject.getParentId().equals(AUDIO_COMPOSER_TYPE)) {
                        //albums for the composer(Tap on Composer list)
                        return downloadManager.getCreatorAlbums(deviceId, params.categoryKey);
                    }
                }
                break;
            // Playlists have no local rows, so this returns the empty list.
            case 5:
                //playlists are not listed locally
                params.categoryKey.equals(AUDIO_PLAYLIST_TYPE);
                return cacheList;
            // The device menu and any unlisted menu get every downloaded track of the device.
            default:
                return downloadManager.getDeviceTracks(deviceId);
        }
        //songs for the album
        return downloadManager.getAlbumTracks(deviceId, params.categoryKey);
    }

	/**
	 * Refreshes the header's bulk download controls for tab item lists whose first row is a
	 * container. The three checks run on the calling thread. The views are changed later on the
	 * main thread, and the update is skipped if the fragment was detached in between.
	 */
	private void updateSummaryButton() {
		if ( (items == null) || (items.size() <= 0) || (!items.get(0).isContainer()) || (!params.isTab) ) {
			return;
		}

		final boolean isDownloading = hasDownloading();
		final boolean isAllDownloaded = isAllDownloaded();
		final boolean containsParentAlbum = containsParentAlbum();

		if ((walDownloadImage == null) || (walBrowsingProgress == null)) {
			return;
		}

		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (downloadListener.cancelled) {
					return;
				}

				if (isDownloading) {
					walDownloadProgress.setVisibility(View.VISIBLE);
					walDownloadImage.setVisibility(View.INVISIBLE);
				} else {
					walDownloadProgress.setVisibility(View.INVISIBLE);
					walDownloadImage.setVisibility(View.VISIBLE);
					// When nothing is downloading, bulk download is disabled if every playable
					// track is complete or no track belongs to the parent album, and enabled
					// otherwise.
					if (isAllDownloaded || !containsParentAlbum) {
						walDownloadImage.setEnabled(false);
						summaryDownloadLayout.setEnabled(false);
						summaryDownloadText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(application, R.color.gray)));
					} else {
						walDownloadImage.setEnabled(true);
						summaryDownloadLayout.setEnabled(true);
						summaryDownloadText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(application, R.color.menu_blue1)));
					}
				}

				// The browsing spinner hides only once all matches are loaded. With totalCount
				// still zero it stays as it is.
				if (totalCount > 0) {
					if (loadedCount == totalCount) {
						walBrowsingProgress.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
	}

	/**
	 * True if any track row is downloading, cancelable or not; container rows are skipped.
	 */
	private boolean hasDownloading() {
		for (int i = 0; i < items.size(); i++) {
			AudioContent item = items.get(i);
			if (item.isContainer()) {
				continue;
			}

			DownloadManager.DownloadStatus state = downloadManager.getDownloadStatus(item);
			if (state == DownloadManager.DownloadStatus.CANCELABLE || state == DownloadManager.DownloadStatus.NONCANCELABLE) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when every playable track row is COMPLETE. Containers and tracks that cannot be played
	 * are skipped, so a list with only the header returns true.
	 */
	private boolean isAllDownloaded() {
		for (int i = 0; i < items.size(); i++) {
			AudioContent item = items.get(i);
			if (item.isContainer()) {
				continue;
			}

			if (!item.isPlayable()) {
				continue;
			}

			DownloadManager.DownloadStatus state = downloadManager.getDownloadStatus(item);
			if (state != DownloadManager.DownloadStatus.COMPLETE) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True if any track's album, with %2F decoded, equals the parent's title. Bulk download is
	 * only offered for such lists.
	 */
	private boolean containsParentAlbum() {
		for (int i = 0; i < items.size(); i++) {
			AudioContent item = items.get(i);

			if (item.isContainer()) {
				continue;
			}

			if (params.parentObject.getTitle().equals(item.getAlbum().replace("%2F", "/"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True if at least one track row is playable; it decides whether the header submenu gets
	 * enabled.
	 */
	private boolean hasPlayableItem() {
		for (int i = 0; i < items.size(); i++) {
			AudioContent item = items.get(i);
			if (item.isContainer()) {
				continue;
			}

			if (item.isPlayable()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * UI polish for multi-window mode.
	 */
	private synchronized void updateGridColumns() {
		// Recomputes grid columns only while attached and only for grid layouts; linear lists are
		// left alone.
		if ((getActivity() == null) || isDetached()) {
			return;
		}

		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
			// Change page layout here
			int cols = calculateColumnCount();
			((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(cols);
		}
	}

	/**
	 * Derives the width and height to fit cells into from the screen size and orientation. In
	 * portrait the shorter side counts as width: a 1920×1080 metric gives width 1080 and height
	 * 1920. In landscape the longer side is the width, and any other orientation uses the raw
	 * values.
	 */
	private int calculateColumnCount() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		Context context = ForDigaApplication.getInstance();
		int orientation = (context).getResources().getConfiguration().orientation;

		int minWidth = 0;
		int minHeight = 0;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			minWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
			minHeight = Math.max(metrics.widthPixels, metrics.heightPixels);
		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			minWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
			minHeight = Math.min(metrics.widthPixels, metrics.heightPixels);
		} else {
			minWidth = metrics.widthPixels;
			minHeight = metrics.heightPixels;
		}
		return (new ColumnCounter(getActivity(), R.layout.musiclist_gridlist_cell, minWidth, minHeight)).columnCount();
	}

    /**
     * Packs the list settings into arguments that onCreateView reads back. The category key is not
     * stored; it is derived from the parent there.
     */
    public static MusicListFragment newInstance(int list, String title, int menu, AudioContent parent, boolean isTab) {
		Bundle args = new Bundle();
		args.putInt(ARG_LISTTYPE, list);
		args.putString(ARG_LISTTITLE, title);
		args.putInt(ARG_SELECTEDMENU, menu);
		args.putSerializable(ARG_PARENTOBJ, parent);
		args.putBoolean(ARG_ISTABMODE, isTab);

		MusicListFragment fragment = new MusicListFragment();
		fragment.setArguments(args);

		return fragment;
	}

    /*
     * Set up the list with a grid or linear layout.
     */
    private void setupGrid(int type, String title) {
		// Type 1 builds a grid with a computed column count on tablets and two columns elsewhere.
		// Type 0 builds a linear list. With footer function 2 the title bar shows the given title
		// and the back key.
		adapter = new MusicListAdapter(getActivity());

		if (type == 1) {
			layoutManager = (ForDigaApplication.getInstance().isTablet())
				? new GridLayoutManager(getActivity(), calculateColumnCount())
				: new GridLayoutManager(getActivity(), 2);
			((GridLayoutManager) layoutManager).setSpanSizeLookup(
				new GridLayoutManager.SpanSizeLookup() {
					@Override
					public int getSpanSize(int position) {
						// The loading cell spans every column so it sits alone on the last line,
						// and every other cell takes one column.
						if (adapter.getItemViewType(position) == 4) {
							return ((GridLayoutManager) layoutManager).getSpanCount();
						} else {
							return 1;
						}
					}
				}
			);
		} else if (type == 0) {
			layoutManager = new LinearLayoutManager(getActivity());
		}

		recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        if (AppPreferences.getLastFooterFunction() == 2) {
            setHeaderMode(true, title);
            showBackKey();
        }
    }

    /*
     * Navigate to new list using parent data type and selected key.
     */
    private void navigateToList(int type, String key, int menu, AudioContent item) {
        // Hands navigation to the parent fragment. The first flag is true only when leaving the
        // device menu, and type, key and menu are passed in that order together with the tab flag.
        parentListener.onNavigate((params.selectedMenu == 0), type, key, menu, item, params.isTab); 
    }

    /*
     * Show dialog to confirm user action.
     * The pressed button is passed back to this fragment.
     */
    private void showConfirmDialog(Bundle bundle, String action) {
	    // The target fragment receives the button press through onDialogButton. The action string
	    // becomes the dialog's tag, and onDialogButton dispatches on that tag.
	    MessageDialogFragment dialog = (MessageDialogFragment)new MessageDialogFragment();
	    // The dialog is shown with the action as its fragment tag, and targeting this fragment
	    // routes its button press to onDialogButton.
	    dialog.setTargetFragment(parentFragment, 0);
	    dialog.setArguments(bundle);
	    dialog.show(getFragmentManager(), action);
    }

    private void runOnMainThread(Runnable r) {
        // Always posts, even when already on the main thread, so the runnable runs after the
        // current call returns.
        new Handler(Looper.getMainLooper()).post(r);
    }

    /*
 * Show dialog for premium user.
 */
    private void showPremiumDialog(String title, String message) {
        // Only one premium dialog at a time: while messageDialog is set, this returns without
        // showing anything.
        if (messageDialog != null) {
            return;
        }
        LinearLayout premiumLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.dialog_induction_premium_member, null);
        TextView premiumTitle = (TextView) premiumLayout.findViewById(R.id.title);
        premiumTitle.setVisibility(View.VISIBLE);
        premiumTitle.setText(title);
        premiumLayout.findViewById(R.id.title_under_border).setVisibility(View.VISIBLE);
        TextView premiumMessage = (TextView) premiumLayout.findViewById(R.id.induction_premium_member_message);
        premiumMessage.setText(message);
        premiumLayout.findViewById(R.id.show_premium_discripiton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The description link opens the premium info URL in whatever app handles
                // ACTION_VIEW.
                Uri uri = Uri.parse(UrlConstants.getPremiumInfoUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                getActivity().startActivity(intent);
            }
        });
        // Close only dismisses. The dismiss listener below does the reporting and resets
        // pendingAction.
        messageDialog = new AlertDialog.Builder(getActivity())
            .setView(premiumLayout)
            .setPositiveButton(R.string.close_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                messageDialog.dismiss();
                messageDialog = null;
            }
        })
            .setCancelable(false)
            .create();

        // Closing the dialog reports the scene for pendingAction through showPending, unless an
        // update is already pending. It then clears the pending flag and action so the next dialog starts
        // fresh.
        messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!hasPendingUpdate()) {
                    showPending(false);
                }
                setPendingUpdate(false);
                pendingAction = 0;
                messageDialog = null;
            }
        });

        messageDialog.show();
    }

    private void playTrackAt(ArrayList<AudioContent> list, int pos) {
        // Hides the main header and footer before handing the list and index to the activity.
        listener.setElementVisible(BaseFragment.ViewElement.VIEW_MAIN_HEADER_LAYOUT, false);
        listener.setElementVisible(BaseFragment.ViewElement.VIEW_MAIN_FOOTER_LAYOUT, false);
        musicListListener.playTrackAt(list, pos);
    }

	private void setParentListener(Fragment parent) {
		//Check if parent implements ParentListener.
		if (parent instanceof ParentListener) {
			// Only a parent that implements ParentListener is used; otherwise parentListener stays
			// null and setHeaderMode skips its active-child check.
			parentListener = (ParentListener)parent;
		}
	}

	private MusicListListener musicListListener = null;
	private ParentListener parentListener = null;

    // Request artwork loading for the given image view.
    public void loadArtwork(AudioContent item, ImageView imageView) {
	    // Items without remote or local artwork are ignored. Otherwise the request carries a weak
	    // reference to the view, and the result arrives through ImageLoadCallback.
	    if ((!item.hasRemoteArtwork()) && (!item.hasLocalArtwork())) {
		    return;
	    }

	    downloadManager.requestArtWork(item, new WeakReference(imageView));
    }

	// Send browse command to dlna server
	//
	public void loadPage(final String key, final int start, final int count) {
		// Each call browses on a new thread. While the main activity reports UPnP busy, the thread
		// sleeps one second and calls loadPage again, which starts a new thread and ends this one,
		// so it keeps retrying every second until the device is free.
		Runnable runLoad = new Runnable() {
			@Override
			public void run() {
				// Wait while the upnp device operation is busy
				if ((getActivity() instanceof MainActivity)
						&& ((MainActivity) getActivity()).isUpnpBusy()) {
					try { Thread.sleep(1000); } catch(Exception e) {}
					loadPage(key, start, count);
					return;
				}
				// Results and failures come back through dlnaBrowseListener, which matches them to
				// this list by request tag.
				dlnaBrowser.browse(false, key, start, count, dlnaBrowseListener);
			}
		};
		Thread tr = new Thread(runLoad);
		tr.start();
	}

    private BrowseTaskManager.BrowseListener dlnaBrowseListener = new BrowseTaskManager.BrowseListener() {
	@Override
	public void onFailure(int code, String requestTag) {
		// Callbacks are dropped once the fragment is detached or has no activity.
		if (isDetached()){
			return;
		}
		if (getActivity() == null) {
			return;
		}

		// Only code 2 is handled; other codes return without effect.
		if (code != 2) {
			return;
		}

		// Results tagged with another category key belong to a different list and are ignored.
		if (!requestTag.equals(params.categoryKey)) {
			return;
		}

		// A failure matters only before any page has loaded: it then shows the playlist or music
		// no-contents message and hides the loading cell. Failures on later pages leave the rows
		// already shown.
		if (loadedCount == 0) {
			runOnMainThread(new Runnable() {
				@Override
				public void run() {
					String mess = (params.selectedMenu != 5)
						? getString(R.string.music_no_contents)
						: getString(R.string.playlist_no_contents);
					showError(mess);
					loadingCell.setVisibility(View.INVISIBLE);
				}
			});
		}
	}

	@Override
	public void onResult(int code, String requestTag, int reqSize, final DmpContentsResponse dmpResponse) {
		// Appends one browsed page and requests the next. Parsing and appending happen on the main
		// thread. The counters are updated on this callback thread before that posted work runs.
		if (isDetached()){
			return;
		}
		if (getActivity() == null) {
			return;
		}

		if (code != 2) {
			return;
		}

		if (!requestTag.equals(params.categoryKey)) {
			return;
		}

		runOnMainThread(new Runnable() {
			@Override
			public void run() {
                                if (isDetached()){
                                        return;
                                }
                                if (getActivity() == null) {
                                        return;
                                }

                                //Parse result to get key, title, etc for tab list.
                                ArrayList <AudioContent> parcers = AudioContentParser.parseAudioContent(DeviceHistory.getSelectedDevice().dlnaDevice.getDeviceId(), dmpResponse.getResult());
                                // Only the new range is announced: with 13 rows shown and 12
                                // parsed, rows 13 to 24 are inserted, which keeps the scroll
                                // position.
                                int start = items.size();
                                int added = parcers.size();
				items.addAll(parcers);
				recyclerView.setVisibility(View.VISIBLE);
				loadingFrame.setVisibility(View.GONE);
				loadingCell.setVisibility(View.INVISIBLE);

				//Rather than reload all items, just adding whats new keeps the current scroll position on the list
				recyclerView.getAdapter().notifyItemRangeInserted(start, added);
			}
		});

		// With 30 matches and pages of 12, loadedCount goes 12, 24, 30, and the next page is
		// requested at start 12 and then at 24. After the third page the else branch runs.
		loadedCount += dmpResponse.getNumberReturned();
		totalCount = dmpResponse.getTotalMatches();
		if (loadedCount < totalCount) {
			loadPage(params.categoryKey, loadedCount, PAGE_SIZE);

			runOnMainThread(new Runnable() {
				@Override
				public void run() {
                                        if (isDetached()){
                                                return;
                                        }
                                        if (getActivity() == null) {
                                                return;
                                        }

					// While more pages are coming, the loading cell shows and bulk download is
					// disabled and greyed.
					loadingCell.setVisibility(View.VISIBLE);
					summaryDownloadLayout.setEnabled(false);
					summaryDownloadText.setTextColor(ContextCompat.getColor(application, R.color.gray));
				}
			});
		} else {
			// After the last page of a tab item list, the header's bulk download is re-enabled or
			// greyed by the same rules as updateSummaryButton, the browsing spinner hides, and the
			// submenu is enabled if any track is playable.
			if ((items != null) && (items.size() > 0) && (items.get(0).isContainer())) {
				if (!params.isTab) {
					return;/* Not interested */
				}

				if ((walDownloadImage != null)
					&& (walBrowsingProgress != null)) {
					runOnMainThread(new Runnable() {
						@Override
						public void run() {
                                                        if (isDetached()){
                                                                return;
                                                        }
                                                        if (getActivity() == null) {
                                                                return;
                                                        }

							boolean isAllDownloaded = isAllDownloaded();
							boolean containsParentAlbum = containsParentAlbum();

							summaryDownloadLayout.setEnabled(true);
							summaryDownloadText.setTextColor(ContextCompat.getColor(application, R.color.menu_blue1));

							if ((isAllDownloaded) || (!containsParentAlbum)) {
								walDownloadImage.setVisibility(View.VISIBLE);
								walDownloadImage.setEnabled(false);
								summaryDownloadLayout.setEnabled(false);
								summaryDownloadText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(application, R.color.gray)));
							} else {
								walDownloadImage.setVisibility(View.VISIBLE);
								walDownloadImage.setEnabled(true);
							}
							walBrowsingProgress.setVisibility(View.INVISIBLE);
						}
					});
				}

				// The header submenu button may not have been looked up yet, in which case there
				// is nothing to enable.
				if (submenuButton == null) {
					return;
				}

				runOnMainThread(new Runnable() {
					@Override
					public void run() {
                                                if (isDetached()){
                                                        return;
                                                }
                                                if (getActivity() == null) {
                                                        return;
                                                }

						if (hasPlayableItem()) {
							submenuButton.setEnabled(true);
						}
					}
				});
			}
		}
	}

	@Override
	public void onError(int code, String requestTag, final String message) {
		// Uses the same detach, code and tag filters as onFailure.
		if (isDetached()){
			return;
		}
		if (getActivity() == null) {
			return;
		}

		if (code != 2) {
			return;
		}

		if (!requestTag.equals(params.categoryKey)) {
			return;
		}

		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// The listing error is followed by the server's message, or a generic device error
				// when the message is null or empty.
				String errorMessage = getString(R.string.music_browse_listing_error) + "\n"
					+ ((message != null && message.length() > 0)
						? message
						: getString(R.string.error_message_mobile_and_device_err));
				showError(errorMessage);
				loadingCell.setVisibility(View.INVISIBLE);
			}
		});
	}
    };

    /**
     * Receives download task events for this list. The cancelled flag is set in onDetach and
     * cleared in onAttach so that events during detachment are ignored. refreshItemAt and the
     * summary updates also check it.
     */
    private class DownloadListener implements DownloadManager.TaskListener {
        private boolean cancelled = false;

        void reset(){
            cancelled
		= false;
        }

        boolean isCancelled(){
            return
			cancelled;
        }

        void cancel(){
            cancelled
		= true;
        }

        @Override
        public void onCompleted(String deviceId, String resId) {
                // Each callback returns early when there is no activity, the fragment is detached
                // or cancelled, or this is not a type 2 item list (playlists excluded).
                if (getActivity() == null) {
                        return;
                }
                if (isDetached()){
                        return;
                }
            if (cancelled) {
                return;
            }
            if ((params.listType != 2) || (params.selectedMenu == 5)) {
                return;	// Not in item list
            }

            // On completion progress is set to 100. If the manager has a download path, the local
            // URI is set and progress takes the manager's value instead. The row is then redrawn
            // on the main thread.
            int index = adapter.indexOfItem(deviceId, resId);
            if (index >= 0) {
                AudioContent item = items.get(index);
                item.setDownloadProgress(100);

	            String uri = downloadManager.getDownloadPath(deviceId, resId);
	            if (uri != null) {
                    item.setLocalUri(uri);
                    item.setDownloadProgress(downloadManager.getDownloadProgress(deviceId, resId));
	            }

                refreshItemAt(index);
            }
        }

        @Override
        public void onProgress(String deviceId, String resId, int progress) {
                if (getActivity() == null) {
                        return;
                }
                if (isDetached()){
                        return;
                }
            if (cancelled) {
                return;
            }
            if ((params.listType != 2) || (params.selectedMenu == 5)) {
                return;	// Not in item list
            }

            // Progress only updates the stored percentage and redraws the row; the download status
            // itself comes from the manager at bind time.
            int index = adapter.indexOfItem(deviceId, resId);
            if (index >= 0) {
	                /* Update status only */
                AudioContent item = items.get(index);
                item.setDownloadProgress(progress);

                refreshItemAt(index);
            }
        }

        @Override
        public void onError(String deviceId, String resId) {
                if (getActivity() == null) {
                        return;
                }
                if (isDetached()){
                        return;
                }
            if (cancelled) {
                return;
            }
            if ((params.listType != 2) || (params.selectedMenu == 5)) {
                return;	// Not in item list
            }

            // A failure resets the row's progress to 0 so the column shows the manager's status
            // afresh.
            int index = adapter.indexOfItem(deviceId, resId);
            if (index >= 0) {
                AudioContent item = items.get(index);
                item.setDownloadProgress(0);
                refreshItemAt(index);
            }
        }

        @Override
        public void onCanceled(String deviceId, String resId, int code) {
                if (getActivity() == null) {
                        return;
                }
                if (isDetached()){
                        return;
                }
            if (cancelled) {
                return;
            }
            if ((params.listType != 2) || (params.selectedMenu == 5)) {
                return;	// Not in item list
            }

            // A cancellation is treated like a failure: progress goes back to 0 and the row is
            // redrawn.
            int index = adapter.indexOfItem(deviceId, resId);
            if (index >= 0) {
                AudioContent item = items.get(index);
                item.setDownloadProgress(0);
                refreshItemAt(index);
            }
        }
    }

    /**
     * Brings download state up to date after changes made elsewhere. In tab mode it acts only for
     * item lists with pending action flags, which it clears. The device menu is left alone, and
     * local lists are reloaded from the store.
     */
    public void refreshDownloadState() {
        if (params.isTab) {
            //browsing tab, to refresh download progress.
            if ((params.listType != 2) || !hasActionFlags()) {
                return;	// Not in item list
            }

	    // The flags are cleared before the update, so another registered action arriving during it
	    // sets them again.
	    clearActionFlags();

            //Update all downloadstate
            for (AudioContent item : items) {
                if (item.isContainer()) {
                    continue;
                }
                // Each track row re-reads its local path and progress from the manager; container
                // rows are skipped.
                item.setLocalUri(downloadManager.getDownloadPath(item.getDeviceId(), item.getResourceId()));
                item.setDownloadProgress(downloadManager.getDownloadProgress(item.getDeviceId(), item.getResourceId()));
            }

            recyclerView.getAdapter().notifyDataSetChanged();

            updateSummaryButton();
        } else if (params.selectedMenu == 0) {
            // Devices tab
            return;
        } else {
            //Local tab, to refresh album item list.
            ArrayList<AudioContent> cacheList = loadContentList();

            // As in refreshList, an empty local result shows the no-contents error. Otherwise the
            // rows are rebuilt with the parent header for item lists.
            if (cacheList.size() > 0) {
                loadingFrame.setVisibility(View.GONE);
                errorText.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);

                //If contents are not changed, not call notifyDataSetChanged.
                if (!items.equals(cacheList)) {
                    items.clear();
                    ArrayList<AudioContent> tmpList = new ArrayList<AudioContent>();
                    if (params.listType == 2) {
                        tmpList.add(params.parentObject);
                    }

                    for (AudioContent a: cacheList) {
                        tmpList.add(a);
                    }
                    items = tmpList;

                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            } else {
                String mess = getString(R.string.music_no_contents);
                showError(mess);
            }
        }
    }

	/**
	 * One listener instance lives as long as the fragment. It is added in onStart and onAttach and
	 * removed in onDetach.
	 */
	private DownloadListener downloadListener = new DownloadListener();

    /* Sets loaded artwork on the image view that requested it,
     * if the view still shows the same item.
     */
    private class ImageLoadCallback implements DownloadManager.ArtWorkListener {
		/**
		 * Set by cancel in onDetach and cleared by reset in onAttach. It is checked both when the
		 * event arrives and again on the main thread.
		 */
		private boolean cancelled = false;

		void reset() {
			cancelled = false;
		}

		@Override
		public void onArtWorkReady(final AudioContent a,
					   final WeakReference b) {
			if (cancelled) {
				return;
			}

			runOnMainThread(new Runnable() {
				@Override
				public void run() {
					if (cancelled) {
						return;
					}

					// The view is read through its weak reference. If it was collected, nothing is
					// drawn.
					if ((a == null) && (b == null)) {
						return;
					}

					Object uiObject = b.get();
					if (uiObject == null) {
						return;
					}

					// The bitmap is read back from the cache rather than passed in, so the manager
					// must have stored it under the same device and resource key.
					if (uiObject instanceof ImageView) {
						ImageView targetImageView = (ImageView) uiObject;
						Bitmap bitmap = ImageCache.getInstance().getBitmap(a.getDeviceId()
							+ "_" + a.getResourceId(), "artwork");
						if (bitmap != null) {
							String tag = (String) targetImageView.getTag();

							// The view is updated only if its tag still names this item. If a
							// recycled view was rebound from A to B, B's id is its tag, and a late
							// result for A is dropped.
							if (a.getResourceId().equals(tag)) {
								targetImageView.setImageBitmap(bitmap);
							}
						}
					}
				}
			});
		}

		void cancel() {
			cancelled = true;
		}
	}

    /**
     * Artwork callback registered with the download manager alongside downloadListener and
     * unregistered with it in onDetach.
     */
    private ImageLoadCallback imageLoadCallback = new ImageLoadCallback();

    private DeviceSessionManager.StatusListener dmsBrowseListener = new DeviceSessionManager.StatusListener() {
	@Override
	public void onStatusChanged(int operation, String message, int result) {
	    // Session status drives the first load only; once a page has loaded, further status
	    // changes are ignored.
	    if (loadedCount > 0) {
	        return; //browsing is already started.
	    }

	    // Operations 1 and 3 start the list, 2 shows the loader, and 4 is a failure. Other
	    // operations do nothing.
	    switch (operation) {
		case 1:
		case 3:
			refreshList();
			break;

		case 2:
			loadingFrame.setVisibility(View.VISIBLE);
			break;

		case 4:
		    // The first failure keeps the loader up. The next one shows the listing error with a
		    // detail line, chosen by whether the message starts with 4026.
		    if (errorRetryCount >= 1) {
			String errorMessage;

			errorMessage = getString(R.string.music_browse_listing_error);

			if (message.startsWith("4026")) {
				errorMessage = errorMessage + "\n" + ForDigaApplication.getInstance().getResources().getString(R.string.error_message_nat_type_error);
			} else {
				errorMessage = errorMessage + "\n" + ForDigaApplication.getInstance().getResources().getString(R.string.error_message_mobile_and_device_err);
			}

			showError(errorMessage);
		    } else {
			errorRetryCount++;
			loadingFrame.setVisibility(View.VISIBLE);
		    }
			break;
	    }
	}
    };

    private RendererManager.StatusListener playbackListener = new RendererManager.StatusListener() {
	@Override
	public void onStatusChanged(Object sender, int what, int arg1, int arg2, int status) {
	    // Only item lists react, and only to statuses 1, 2 and 4. With a local player the current
	    // item's row is refreshed; otherwise the last selected item's row is redrawn.
	    if (getActivity() == null) {
		    return;
	    }
	    if (isDetached()){
		    return;
	    }
	    if (params.listType != 2) {
		return;
	    }

	    switch (status) {
		case 1:
		case 2:
		case 4:
			if (RendererManager.getInstance().isLocalPlayer()) {
				/* Local Playlist */
				AudioContent item = RendererManager.getInstance().getCurrentItem();
				refreshItem(item);
			} else {
				/* RemotePlayer */
				if (selectedItem != null) {
					int index = items.indexOf(selectedItem);
					recyclerView.getAdapter().notifyItemChanged(index);
				}
			}
			break;

		default:
			break;
            }
        }
    };

    /*
     * Refresh item.
     * Called by player to indicate item state changed.
     */
    private void refreshItem(AudioContent item) {
        // Redraws the row of the item the player reports and, if it differs, the previously
        // selected item's row, then remembers the new item. Lists other than item lists ignore it.
        // Rows are found with equals through indexOf.
        if (params.listType != 2) {
            return;	// Not in item list
        }

        int index = items.indexOf(item);
        recyclerView.getAdapter().notifyItemChanged(index);

        if ((selectedItem != null) && (!selectedItem.equals(item))) {
            int prevIndex = items.indexOf(selectedItem);
            recyclerView.getAdapter().notifyItemChanged(prevIndex);
        }
        selectedItem = item;
    }

    private void refreshItemAt(final int index) {
        // Runs on the main thread. It redraws the row and the header's bulk download state unless
        // the fragment was detached in the meantime.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (downloadListener.cancelled) {
                    return;
                }
                adapter.notifyItemChanged(index);
                updateSummaryButton();
            }
        });
    }

    private void showError(String mess) {
        // Replaces the list and loader with the error text.
        errorText.setText(mess);
        errorText.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        loadingFrame.setVisibility(View.GONE);
    }

    private void showMessageDialog(String mess) {
        // Any dialog held in messageDialog is dismissed before the new message dialog replaces it.
        if(messageDialog != null) {
            messageDialog.dismiss();
            messageDialog = null;
        }

        messageDialog = new AlertDialog.Builder(getActivity()).setMessage(mess)
            .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                messageDialog.dismiss();
                messageDialog = null;
            }
        })
        .show();
    }

	/**
	 * Argument keys shared by newInstance and onCreateView; changing one breaks fragments restored
	 * with the old key.
	 */
	private static final String ARG_LISTTYPE = "LISTTYPE";
	private static final String ARG_LISTTITLE = "LISTTYTLE";
	private static final String ARG_SELECTEDMENU = "SELECTEDMENU";
	private static final String ARG_PARENTOBJ = "PARENTOBJ";
	private static final String ARG_ISTABMODE = "TAB";

	/**
	 * Number of entries requested per browse page.
	 */
	private static final int PAGE_SIZE = 12;
	private static AudioContent sharedContentItem;
    /**
     * Set by reloadAndShow to the opposite of the tab flag and reported by RefreshTask.
     */
    public boolean isDownloadOnly = false;

	/**
	 * Plays one track after the same quality and support checks as a track tap. On success the
	 * activity handles it through onTrackSelected. Unlike a tap, there is no network check here.
	 */
	public void playItem(AudioContent item) {
		if (item == null) {
			return;
		}
        if ((!item.isDownloaded()) && (!application.isQualityCheckSkipped())) {
	        if (!item.hasSelectedItem(true)) {
		        if (AppPreferences.isPremiumUser()) {
			        Bundle bundle = new Bundle();
			        bundle.putSerializable(MessageDialogFragment.titleKey, getString(R.string.music_play));
			        bundle.putSerializable(MessageDialogFragment.messageKey, getString(R.string.music_error_play_setting_quality));
			        bundle.putInt(MessageDialogFragment.typeKey, 1);
			        bundle.putInt(MessageDialogFragment.positiveKey, R.string.ok);

			        showConfirmDialog(bundle, ERROR_ACTION);
			        return;
		        } else {
			        pendingAction = 1;
			        showPremiumDialog(getString(R.string.music_play), getString(R.string.music_error_play_setting_quality_induction_premium));
			        return;
		        }
	        } else {
		        ResourceInfo info = item.selectItemForPlayback(true);
		        if (info != null && info.isUnsupported()) {
					Bundle bundle = new Bundle();
					bundle.putSerializable(MessageDialogFragment.titleKey, getString(R.string.music_play));
					bundle.putSerializable(MessageDialogFragment.messageKey, getString(R.string.music_error_play_unsupported));
					bundle.putInt(MessageDialogFragment.typeKey, 1);
					bundle.putInt(MessageDialogFragment.positiveKey, R.string.ok);

					showConfirmDialog(bundle, ERROR_ACTION);
					return;
				}
	        }
        }
		musicListListener.onTrackSelected(item);
	}

    /**
     * Same checks as playItem, but the track goes to showPlaybackContent instead of being played.
     */
    public void queueItem(AudioContent item) {
	    if (item == null) {
		    return;
	    }
        if ((!item.isDownloaded()) && (!application.isQualityCheckSkipped())) {
	        if (!item.hasSelectedItem(true)) {
		        if (AppPreferences.isPremiumUser()) {
			        Bundle bundle = new Bundle();
			        bundle.putSerializable(MessageDialogFragment.titleKey, getString(R.string.music_play));
			        bundle.putSerializable(MessageDialogFragment.messageKey, getString(R.string.music_error_play_setting_quality));
			        bundle.putInt(MessageDialogFragment.typeKey, 1);
			        bundle.putInt(MessageDialogFragment.positiveKey, R.string.ok);

			        showConfirmDialog(bundle, ERROR_ACTION);
			        return;
		        } else {
			        pendingAction = 1;
			        showPremiumDialog(getString(R.string.music_play), getString(R.string.music_error_play_setting_quality_induction_premium));
			        return;
		        }
	        } else {
		        ResourceInfo info = item.selectItemForPlayback(true);
		        if (info != null && info.isUnsupported()) {
					Bundle bundle = new Bundle();
					bundle.putSerializable(MessageDialogFragment.titleKey, getString(R.string.music_play));
					bundle.putSerializable(MessageDialogFragment.messageKey, getString(R.string.music_error_play_unsupported));
					bundle.putInt(MessageDialogFragment.typeKey, 1);
					bundle.putInt(MessageDialogFragment.positiveKey, R.string.ok);

					showConfirmDialog(bundle, ERROR_ACTION);
					return;
				}
	        }
        }
		musicListListener.showPlaybackContent(item);
	}

    /**
     * Plays a whole list after checking only the entry at index 1, the first after index 0, which
     * in item lists holds the parent album. A list with one or no entries is ignored.
     */
    public void playAll(ArrayList<AudioContent> list){
        if (list.size() <= 1) {
            return;
        }
        AudioContent top = list.get(1);
	    if (top == null) {
		    return;
	    }
        if ((!top.isDownloaded()) && (!application.isQualityCheckSkipped())) {
	        if (!top.hasSelectedItem(true)) {
		        if (AppPreferences.isPremiumUser()) {
			        Bundle bundle = new Bundle();
			        bundle.putSerializable(MessageDialogFragment.titleKey, getString(R.string.music_play));
			        bundle.putSerializable(MessageDialogFragment.messageKey, getString(R.string.music_error_play_setting_quality));
			        bundle.putInt(MessageDialogFragment.typeKey, 1);
			        bundle.putInt(MessageDialogFragment.positiveKey, R.string.ok);

			        showConfirmDialog(bundle, ERROR_ACTION);
			        return;
		        } else {
			        pendingAction = 1;
			        showPremiumDialog(getString(R.string.music_play), getString(R.string.music_error_play_setting_quality_induction_premium));
			        return;
		        }
	        } else {
		        ResourceInfo info = top.selectItemForPlayback(true);
		        if (info != null && info.isUnsupported()) {
					Bundle bundle = new Bundle();
					bundle.putSerializable(MessageDialogFragment.titleKey, getString(R.string.music_play));
					bundle.putSerializable(MessageDialogFragment.messageKey, getString(R.string.music_error_play_unsupported));
					bundle.putInt(MessageDialogFragment.typeKey, 1);
					bundle.putInt(MessageDialogFragment.positiveKey, R.string.ok);

					showConfirmDialog(bundle, ERROR_ACTION);
					return;
				}
	        }
        }
	    musicListListener.playAll(list);
    }

    /**
     * Queues a whole list with the same checks on index 1 as playAll, then hands it to
     * showPlaybackList.
     */
    public void queueAll(ArrayList<AudioContent> list) {
	    if (list.size() <= 1) {
		    return;
	    }
	    AudioContent top = list.get(1);
	    if (top == null) {
		    return;
	    }
        if ((!top.isDownloaded()) && (!application.isQualityCheckSkipped())) {
	        if (!top.hasSelectedItem(true)) {
		        if (AppPreferences.isPremiumUser()) {
			        Bundle bundle = new Bundle();
			        bundle.putSerializable(MessageDialogFragment.titleKey, getString(R.string.music_play));
			        bundle.putSerializable(MessageDialogFragment.messageKey, getString(R.string.music_error_play_setting_quality));
			        bundle.putInt(MessageDialogFragment.typeKey, 1);
			        bundle.putInt(MessageDialogFragment.positiveKey, R.string.ok);

			        showConfirmDialog(bundle, ERROR_ACTION);
			        return;
		        } else {
			        pendingAction = 1;
			        showPremiumDialog(getString(R.string.music_play), getString(R.string.music_error_play_setting_quality_induction_premium));
			        return;
		        }
	        } else {
		        ResourceInfo info = top.selectItemForPlayback(true);
		        if (info != null && info.isUnsupported()) {
					Bundle bundle = new Bundle();
					bundle.putSerializable(MessageDialogFragment.titleKey, getString(R.string.music_play));
					bundle.putSerializable(MessageDialogFragment.messageKey, getString(R.string.music_error_play_unsupported));
					bundle.putInt(MessageDialogFragment.typeKey, 1);
					bundle.putInt(MessageDialogFragment.positiveKey, R.string.ok);
					showConfirmDialog(bundle, ERROR_ACTION);
					return;
				}
	        }
        }
	    musicListListener.showPlaybackList(list);
    }

    /*
     * Request the remaining entries when more items are needed.
     */
    public void loadNextPage(boolean requested) {
        // When asked and rows remain, requests from loadedCount with a count of totalCount and
        // makes sure the loading cell shows. For 12 of 30 loaded this calls loadPage(key, 12, 30).
        if (requested && loadedCount < totalCount) {
            loadPage(params.categoryKey, loadedCount, totalCount);
            if (!loadingCell.isShown()) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingCell.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    /**
     * Unchecks the selected row, if it is a real row, by clearing the position before redrawing
     * it. selectedPosition ends at -1 in every case.
     */
    public void clearSelection() {
        if (adapter != null && selectedPosition >= 0 && selectedPosition < adapter.getTrackCount()) {
            int position = selectedPosition;
            selectedPosition = -1;
            adapter.notifyItemChanged(position);
        }
        selectedPosition = -1;
    }

    @Override
    public void onDialogButton(String tag, Dialog dialog, int which, Object data) {
        // Dispatches a dialog answer by the tag it was shown with. Positive answers run the
        // matching action. Negative and neutral answers only close the dialog, and other values
        // are ignored.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            dialog.dismiss();
            // Deletes the track's files and removes its row, then posts notification 512, the code
            // registered in onCreateView for tab item lists.
            if (tag.equals(DELETE_ACTION)) {
                if (submenuDialog != null && submenuDialog.isVisible()) {
                    submenuDialog.dismiss();
                }
                if (data instanceof AudioContent) {
                    downloadManager.deleteItemFiles((AudioContent) data);
                    int index = items.indexOf(data);
                    items.remove(index);
                    recyclerView.getAdapter().notifyItemRemoved(index);
                    FordNotifier.getInstance().postNotification(512);
                }
            } else if (tag.equals(DELETE_ALL_ACTION)) {
                // Deletes the files of every track in the list only when the confirmed album is a
                // container whose object id equals this list's category key. It then posts 512 and
                // asks a MusicRootFragment parent to go back.
                if (submenuDialog != null && submenuDialog.isVisible()) {
                    submenuDialog.dismiss();
                }
                if (data instanceof AudioContent) {
                    AudioContent album = (AudioContent) data;
                    if (album.isContainer() && album.getObjectId().equals(params.getCategoryKey())) {
                        for (AudioContent item : items) {
                            if (item.isContainer()) {
                                continue;
                            }
                            downloadManager.deleteItemFiles(item);
                        }
                        FordNotifier.getInstance().postNotification(512);
                        Fragment parent = getParentFragment();
                        if (parent != null && parent instanceof MusicRootFragment) {
                            ((MusicRootFragment) parent).goBack();
                        }
                    }
                }
            } else if (tag.equals(DOWNLOAD_ACTION)) {
                // Turns on mobile downloads, records the flag change, then queues the confirmed
                // track.
                AppPreferences.setAudioDownloadMobile(true);
                AnalyticsTracker.getInstance().trackFeatureFlags();
                if (data instanceof AudioContent) {
                    downloadManager.enqueue((AudioContent) data, params.parentObject);
                }
            } else if (tag.equals(SUMMARY_DOWNLOAD_ACTION)) {
                // Turns on mobile downloads and re-queues every track on a background thread. The
                // posted UI update is queued from the main thread right away, so it may run before
                // the background loop has queued anything.
                AppPreferences.setAudioDownloadMobile(true);
                AnalyticsTracker.getInstance().trackFeatureFlags();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < items.size(); i++) {
                            if (!items.get(i).isContainer()) {
                                downloadManager.resetTask(items.get(i));
                                downloadManager.enqueue(items.get(i), params.parentObject);
                            }
                        }
                    }
                }).start();
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (hasDownloading()) {
                            walDownloadImage.setVisibility(View.GONE);
                            walDownloadProgress.setVisibility(View.VISIBLE);
                            return;
                        }
                        walDownloadImage.setVisibility(View.VISIBLE);
                        walDownloadProgress.setVisibility(View.GONE);
                    }
                });
            } else if (tag.equals(PLAY_ACTION)) {
                // Turns on mobile streaming and plays the confirmed track at its index in the
                // current rows.
                AppPreferences.setAudioStreamingMobile(true);
                AnalyticsTracker.getInstance().trackFeatureFlags();
                if (data instanceof AudioContent) {
                    int index = items.indexOf((AudioContent) data);
                    playTrackAt(items, index);
                }
            }
        } else if (which == DialogInterface.BUTTON_NEGATIVE || which == DialogInterface.BUTTON_NEUTRAL) {
            dialog.dismiss();
        }
    }

    @Override
    public void goBack() {
            // Stops any server browse still running for this list's category.
            dlnaBrowser.cancelBrowse(2, params.getCategoryKey());
    }

	/**
	 * The list title, decoded from %2F in onCreateView, is used as the search key.
	 */
	public String getSearchKey() {
		return params.listTitle;
	}

		/**
		 * With footer function 2, the device menu hides the back key and deeper lists show it. The
		 * title bar mode follows visibility.
		 */
		public void onVisibilityChange(boolean visible, String title) {
		if (AppPreferences.getLastFooterFunction() == 2) {
			if (params.selectedMenu == 0) {
				hideBackKey();
			} else {
				showBackKey();
			}

			setHeaderMode(visible, title);
		}
	}

	@Override
		public void onLeave() {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// On tablets, the grid columns are recomputed and the whole list is redrawn 100 ms later.
		// On API 24 and above, other devices recompute only in multi-window mode.
		super.onConfigurationChanged(newConfig);

		if (ForDigaApplication.getInstance().isTablet()) {
			updateGridColumns();
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				}
			}, 100);

		} else if (android.os.Build.VERSION.SDK_INT >= 24) {
			if (getActivity().isInMultiWindowMode()) {
				// In multi-window mode the layout follows the window size.
				updateGridColumns();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reads the arguments, builds params, inflates the shared header and loading cell, and
		// configures the list for the device menu, an item list or a grid. It then wires the
		// player listener and, for the device menu, polling.
		View rootView = inflater.inflate(R.layout.fragment_music, container, false);
		requestManager = RequestManager.getInstance();
		DeviceSettings activeDevice = DeviceHistory.getSelectedDevice();
		if (activeDevice != null) {
			currentDeviceId = activeDevice.dlnaDevice.getDeviceId();
		}

		int listType, selectedMenu;
		String listTitle, categoryKey;
		AudioContent parentObject;
		boolean isTab;
		// Any exception while reading arguments falls back to a tab-mode device menu with no
		// title, key or parent.
		try {
			listType = getArguments().getInt(ARG_LISTTYPE);
			listTitle = getArguments().getString(ARG_LISTTITLE);
			selectedMenu = getArguments().getInt(ARG_SELECTEDMENU);
			parentObject = (AudioContent)getArguments().getSerializable(ARG_PARENTOBJ);
            // The category key is always taken from the parent's id (its object id is the device's),
            // never from a separate argument.
            categoryKey = (parentObject != null) ? parentObject.getId() : null;
			isTab = getArguments().getBoolean(ARG_ISTABMODE);
		} catch (Exception e) {
			listTitle = null;
			listType = 0;
			selectedMenu = 0;
			categoryKey = null;
			parentObject = null;
			isTab = true;
		}

		// %2F in the title is shown as a slash, matching the other titles in this class.
		if (listTitle != null) {
			listTitle = listTitle.replace("%2F", "/");
		}

		// Cached artwork for the parent is looked up once and reused for the header image and its
		// transition name.
		Bitmap image = null;
		if (parentObject != null) {
			image = ImageCache.getInstance().getBitmap(parentObject.getDeviceId() + "_" + parentObject.getResourceId(), "artwork");
		}
		params = new ListParams(listType, listTitle, selectedMenu, categoryKey, parentObject, isTab);

		// Tab item lists register for action 512, which refreshDownloadState later checks through
		// the action flags.
		if (params.isTab && (params.listType == 2)) {
			registerAction(512);
		}

		// Both the header and the loading cell are inflated without a parent because the adapter
		// adds them itself as view holders.
		headerLayout = (RelativeLayout)inflater.inflate(R.layout.music_header, null);
		recyclerView = (RecyclerView)rootView.findViewById(R.id.recycler_view);

		summaryDownloadLayout= (RelativeLayout)headerLayout.findViewById(R.id.summary_download_layout);
		summaryDownloadText = (TextView)headerLayout.findViewById(R.id.summary_download_button_text);

		loadingCell = inflater.inflate(R.layout.loading_cell, null);
		loadingCell.setVisibility(View.INVISIBLE);

		// The parent fragment is told a child was created as soon as the listener is known.
		if (getParentFragment() != null) {
			setParentListener(getParentFragment());
			if (parentListener != null) {
				parentListener.onChildCreated();
			}
		}

		if (params.selectedMenu == 0) {
			setupDeviceList();
		} else {
			if (params.listType == 2) {
                // The header is filled only for item lists other than playlists that have a
                // parent: title, artist, and artwork taken from the cache, loaded, or a
                // placeholder.
                if ((params.selectedMenu != 5) && (parentObject != null)) {
                    TextView headerTitle = (TextView) headerLayout.findViewById(R.id.music_header_title);
                    headerTitle.setText(parentObject.getTitle().replace("%2F", "/"));

                    TextView headerArtist = (TextView) headerLayout.findViewById(R.id.music_header_artist);
                    headerArtist.setText(parentObject.getArtistName().replace("%2F", "/"));

                    ImageView albumArt = (ImageView) headerLayout.findViewById(R.id.albumart_image);
                    if ((parentObject.hasArtwork()) && (image != null)) {
                        albumArt.setImageBitmap(image);
                    } else {
                        if ((parentObject.hasRemoteArtwork()) || (parentObject.hasLocalArtwork())) {
                            albumArt.setTag(parentObject.getResourceId());
                            loadArtwork(parentObject, albumArt);
                        } else {
                            albumArt.setImageBitmap(ImageCache.getInstance().loadResourceBitmap(R.drawable.tmb_music_artwork_white));
                        }
                    }

                    // Bulk download. A tap is debounced. When nothing is downloading, a background
                    // thread checks the mobile setting, then resets and queues every track. When
                    // something is downloading, every row's task is cancelled instead. Both paths
                    // end by updating the icons on the main thread.
                    summaryDownloadLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!isDebounceElapsed(lastClickTime)) {
                                return;
                            }
                            lastClickTime = System.currentTimeMillis();

                            if (!hasDownloading()) {
                                Thread tr = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //Start download for each item.
                                        if (!AppPreferences.isAudioDownloadMobile()) {
                                            // On network type 2 without mobile downloads, the
                                            // confirmation stops the loop. A positive answer runs
                                            // the same queueing from onDialogButton as
                                            // SUMMARY_DOWNLOAD_ACTION.
                                            if (NetworkMonitor.getInstance().getNetworkType() == 2) {
                                                Bundle bundle = new Bundle();
                                                bundle.putSerializable(MessageDialogFragment.titleKey, null);
                                                bundle.putSerializable(MessageDialogFragment.messageKey, getString(R.string.music_download_mobile));

                                                bundle.putInt(MessageDialogFragment.positiveKey, R.string.preference_change_now);
                                                bundle.putInt(MessageDialogFragment.negativeKey, R.string.preference_change_after);
                                                bundle.putInt(MessageDialogFragment.recommendKey, DialogInterface.BUTTON_NEGATIVE);
                                                showConfirmDialog(bundle, SUMMARY_DOWNLOAD_ACTION);
                                                return;
                                            }
                                        }
                                        for (int i = 0; i < items.size(); i++) {
                                            if (items.get(i).isContainer()) {
                                                continue;
                                            }
                                            downloadManager.resetTask(items.get(i));
                                            downloadManager.enqueue(items.get(i), params.parentObject);
                                        }
                                        runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (hasDownloading()) {
                                                    walDownloadImage.setVisibility(View.GONE);
                                                    walDownloadProgress.setVisibility(View.VISIBLE);
                                                } else {
                                                    walDownloadImage.setVisibility(View.VISIBLE);
                                                    walDownloadProgress.setVisibility(View.GONE);
                                                }
                                            }
                                        });
                                    }
                                });
                                tr.start();
                            } else {
                                Thread tr = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (int i = 0; i < items.size(); i++) {
                                            downloadManager.cancelTask(items.get(i));
                                        }
                                        runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                walDownloadImage.setVisibility(View.VISIBLE);
                                                walDownloadProgress.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                });
                                tr.start();
                            }
                        }
                    });
                    // These header views are looked up once. updateSummaryButton and the browse
                    // callbacks use them through the fields and skip their updates while these are
                    // null.
                    walDownloadImage = (ImageView) headerLayout.findViewById(R.id.wal_download_img);
                    walDownloadProgress = (ProgressBar) headerLayout.findViewById(R.id.wal_download_progress);
                    walBrowsingProgress = (ProgressBar) headerLayout.findViewById(R.id.wal_browsing_progress);
                    // In tab mode the browsing spinner starts visible and hides once all matches
                    // have loaded. Outside tab mode the bulk download control is hidden.
                    if (params.isTab) {
                        walBrowsingProgress.setVisibility(View.VISIBLE);
                        if ((totalCount > 0) && (loadedCount == totalCount)) {
                            walBrowsingProgress.setVisibility(View.INVISIBLE);
                        }

                        // The header's initial download state uses the rows present now, which may
                        // be only the header itself before any page arrives.
                        final boolean isDownloading = hasDownloading();
                        final boolean isAllDownloaded = isAllDownloaded();
                        final boolean containsAlbum = containsParentAlbum();

                        if ((walDownloadImage != null) && (walBrowsingProgress != null)) {
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (downloadListener.cancelled) {
                                        return;
                                    }

                                    if (isDownloading) {
                                        walDownloadProgress.setVisibility(View.VISIBLE);
                                        walDownloadImage.setVisibility(View.INVISIBLE);
                                    } else {
                                        walDownloadProgress.setVisibility(View.INVISIBLE);
                                        walDownloadImage.setVisibility(View.VISIBLE);
                                        if (!isAllDownloaded && containsAlbum) {
                                            walDownloadImage.setEnabled(true);
                                            summaryDownloadLayout.setEnabled(true);
                                            summaryDownloadText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(application, R.color.menu_blue1)));
                                        } else {
                                            walDownloadImage.setEnabled(false);
                                            summaryDownloadLayout.setEnabled(false);
                                            summaryDownloadText.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(application, R.color.gray)));
                                        }
                                    }

                                    if (totalCount > 0) {
                                        if (loadedCount == totalCount) {
                                            walBrowsingProgress.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                }
                            });
                        }

                        // submenuButton is assigned further down, so this only runs when an
                        // earlier onCreateView of this instance set it.
                        if (submenuButton != null) {
                            boolean hasSubmenuItem = hasPlayableItem();
                            if (hasSubmenuItem) {
                                runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isDetached()){
                                                return;
                                        }
                                        if (getActivity() == null) {
                                                return;
                                        }
                                        submenuButton.setEnabled(true);
                                    }
                                });
                            }
                        }
                    } else {
                        summaryDownloadLayout.setVisibility(View.GONE);
                    }

                    // The header submenu shows actions for the parent album, so its play and queue
                    // entries work on the whole list.
                    submenuButton = (ImageView) headerLayout.findViewById(R.id.submenu);
                    submenuButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (submenuDialog != null) {
                                submenuDialog.dismiss();
                                submenuDialog = null;
                            }
                            submenuDialog = new SubMenuDialog();

                            Bundle bundle = new Bundle();
                            bundle.putSerializable("submenu", params.parentObject);
                            submenuDialog.setArguments(bundle);
                            submenuDialog.setFragmentOwner(self);
                            submenuDialog.show(getFragmentManager(), null);
                        }
                    });
                    // In tab mode the submenu starts disabled. The browse callbacks enable it once
                    // a playable track has arrived.
                    submenuButton.setEnabled((!params.isTab) ? true : false);
                    // Shared-element transition names are built from the parent's object id with
                    // fixed suffixes. The artwork gets one only when cached artwork is shown.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        String artistId = parentObject.getObjectId();
                        headerTitle.setTransitionName(artistId + "_album");
                        headerArtist.setTransitionName(artistId + "_artist");
                        if ((parentObject.hasArtwork()) && (image != null)) {
                            albumArt.setTransitionName(artistId + "_artwork");
                        }
                    }
                }
			    // Item lists use a linear layout whether or not a header was built.
			    setupLocalList();
			} else {
				setupGrid(params.listType, params.listTitle);
			}
		}

		((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(
				false);

		// These views are looked up after list setup; refreshList and showError need them.
		loadingFrame = (FrameLayout)rootView.findViewById(R.id.loading_progress);
		errorText = (TextView)rootView.findViewById(R.id.error_text);

		// Registered on each view creation and removed in onDestroy.
		playerManager.addListener(playerListener);

		// The device menu starts polling set-up, with downloadOnly as the opposite of the tab
		// flag. It schedules polling in limited mode or when the saved music function matches this
		// tab: 0 with tab mode, 1 without.
		if (params.selectedMenu == 0) {
			reloadAndShow(isTab ? false : true);

			int selected_tab = AppPreferences.getLastMusicFunction();
			if (application.isLimitedMode() || ((selected_tab == 0) && isTab) || ((selected_tab == 1) && !isTab)) {
				schedulePolling();
			}
		}

		// Grid lists listen for layout changes so tablets can fit columns to the actual view size.
		if (layoutManager instanceof GridLayoutManager) {
			rootView.addOnLayoutChangeListener(layoutChangeListener);
		}
		return rootView;
    }

    @Override
    public void onDestroy() {
            // Removes the player listener added in onCreateView and resets polling.
            super.onDestroy();
            
            playerManager.removeListener(playerListener);
        
            resetPolling();
    }

	@Override
	public void onDetach() {
		// Clears the activity listener, cancels and unregisters the download and artwork
		// listeners, and drops the renderer listener and state callback. Late callbacks then see
		// the cancel flags.
		super.onDetach();

		musicListListener = null;

		downloadListener.cancel();
		downloadManager.removeTaskListener(downloadListener);

		imageLoadCallback.cancel();
		downloadManager.removeArtWorkListener(imageLoadCallback);

		RendererManager.getInstance().removeStatusListener(playbackListener);
		RendererManager.getInstance().setStateCallback((RendererManager.StateCallback)null);
	}

	@Override
	public void onAttach(Activity activity) {
		// Requires the activity to implement MusicListListener and also casts it to
		// BaseFragment.Listener. Listeners cancelled by a previous detach are reset and registered
		// again here.
		super.onAttach(activity);

		//Check if main activity implements MusicList listener.
		if (activity instanceof MusicListListener) {
			this.listener = (BaseFragment.Listener)activity;
			musicListListener = (MusicListListener)activity;
		} else {
			//If not, throw exception.
			throw new UnsupportedOperationException("Listener is not Implementation.");
		}

		if (downloadListener.isCancelled()) {
			downloadListener.reset();
			downloadManager.addTaskListener(downloadListener);

			imageLoadCallback.reset();
			downloadManager.addArtWorkListener(imageLoadCallback);
		}

		// The renderer status listener and the state callback are set on every attach and cleared
		// in onDetach.
		RendererManager.getInstance().addStatusListener(playbackListener);
		RendererManager.getInstance().setStateCallback(playStateListener);
	}

    @Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
		// On tablets or in multi-window mode, the grid columns follow the new window size.
		super.onMultiWindowModeChanged(isInMultiWindowMode);

		if (ForDigaApplication.getInstance().isTablet() || isInMultiWindowMode) {
			updateGridColumns();
		}
    }

    @Override
	public void onStart() {
		// Registers the download and artwork listeners and hides any old error. The device menu
		// stops there. Tab lists start the device session unless a list is already loaded, and
		// local lists reload on every start.
		super.onStart();
		isResumed = true;

		//register download and artwork listeners.
		downloadManager.addTaskListener(downloadListener);
		downloadManager.addArtWorkListener(imageLoadCallback);

		errorText.setVisibility(View.GONE);

		/* For devices tab */
		if (params.selectedMenu == 0) {
			return;
		}

		if (params.isTab) {
		    DeviceSettings activeDevice = DeviceHistory.getSelectedDevice();
		    if (activeDevice != null) {
			// Do not reconnect the server once the list has been loaded.
			if (totalCount > 0) {
				return;
			}

			// The session listener drives the first browse through dmsBrowseListener; onStop
			// removes it and stops the session.
			sessionManager.initialize(application, activeDevice);
			sessionManager.addListener(0, dmsBrowseListener);
			sessionManager.start();
		    }
		} else {
			refreshList();
		}
    }

    @Override
	public void onStop() {
        // Tab mode stops the device session. Any open message or premium dialog is cancelled so it
        // does not outlive the view.
        isResumed = false;

        if (params.isTab) {
            sessionManager.removeListener(dmsBrowseListener);
            sessionManager.stop();
        }

        if (messageDialog != null) {
            messageDialog.cancel();
            messageDialog = null;
        }

        super.onStop();
    }

    @Override
    public void setUserVisibleHint(boolean isVisible) {
	// Polling follows visibility: it resumes when the fragment becomes visible and is cancelled
	// when it is hidden.
	if (isVisible) {
	    resumePolling();
	} else {
	    cancelPolling();
	}
    }

    public void reloadAndShow(boolean downloadOnly) {
	    // Sets up polling once. While it is active, later calls return without changing
	    // isDownloadOnly.
	    if (isPollingActive()) {
		    return;
	    }

	    isDownloadOnly = downloadOnly;
	    setState(1);
	    setTargetId(getClass().getSimpleName());
	    setActive(true);
	    createTimer();
	    setPollTask(new RefreshTask());
    }

    @Override
    public void resumePolling() {
	    // Restarts polling with a new RefreshTask, since a TimerTask cannot be scheduled twice.
	    restartPolling(new RefreshTask());
    }

    /**
     * What the open premium dialog was shown for: 1 for playback quality, 2 for a download error,
     * 0 for none. The dismiss listener resets it.
     */
    private int pendingAction = 0;

	public void showPending(boolean success) {
		int sceneCode;
		// Maps the pending action to a scene code, 1 to 12 and 2 to 15, and reports it with the
		// result. With no pending action nothing is sent.
		if (pendingAction == 1) {
			sceneCode = 12;
		} else if (pendingAction == 2) {
			sceneCode = 15;
		} else {
			return;
		}

		notifyAction(sceneCode, success);
	}

	/*
	 * Setup list view according to mode.
	 */
	private void setHeaderMode(boolean islist, String title) {
		// Only the active child may change the title bar. With no parent listener the change
		// always applies. List mode shows the title, and other modes show the device selector.
		if (parentListener != null) {
			if (!parentListener.isActiveChild(this)) {
				return;
			}
		}
        if (islist) {
            listener.setTitle(title);
            listener.setElementVisible(BaseFragment.ViewElement.VIEW_MAIN_TITLE_ELEMENT, true);
            listener.setElementVisible(BaseFragment.ViewElement.VIEW_MAIN_DEVICESELECT_ELEMENT, false);
        } else {
            listener.setElementVisible(BaseFragment.ViewElement.VIEW_MAIN_DEVICESELECT_ELEMENT, true);
            listener.setElementVisible(BaseFragment.ViewElement.VIEW_MAIN_TITLE_ELEMENT, false);
        }
    }

	/* For onLayoutChange callback */
	private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
		@Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// Ignores changes while detached and layouts with zero width or height.
		if (getActivity() == null) {
			return;
		}

		if (isDetached()){
			return;
		}

            // The view's own size replaces screen metrics here, so in a split window the columns
            // fit the space actually given.
            int width = right - left;
            int height = bottom - top;
		if ((width <= 0) || (height <= 0)) {
			return;
		}

            if (!application.isTablet()
                    || (recyclerView == null)
                || !(recyclerView.getLayoutManager()
					instanceof GridLayoutManager)) {
			return;
		}
		// Layout size has been set, calculate
		// columns from size.
		int cols = (new ColumnCounter(getActivity(), R.layout.musiclist_gridlist_cell, width, height)).columnCount();
		// Only tablets with a grid layout reach this point; the span count becomes the number of
		// cells that fit the measured size.
		if (recyclerView.getLayoutManager()
					instanceof GridLayoutManager) {
			((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(cols);
                }
            }
        };
}
