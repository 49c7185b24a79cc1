/*
 * Shows a leanback details screen for either one video (book) or a channel entry (mainItem), both
 * read from the host activity's intent in onCreate. setupPresenters creates the adapter, and
 * setupDetails then adds the single overview row at index 0, where the click handling later looks
 * for it. createActions builds the buttons from isMainMode, the link format and stored list state,
 * and it runs again after clicks that change that state. Each click builds a fresh SourceSelector
 * in actionHelper.
 */
package com.seldeto.tv_leanback

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.widget.Toast

import androidx.leanback.app.BackgroundManager
import androidx.leanback.app.DetailsSupportFragment
import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.SparseArrayObjectAdapter

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.seldeto.taiwan_news_yt.AppUtils
import com.seldeto.taiwan_news_yt.ChannelItem
import com.seldeto.taiwan_news_yt.DataStore
import com.seldeto.taiwan_news_yt.MainActivity
import com.seldeto.taiwan_news_yt.R
import com.seldeto.taiwan_news_yt.SettingActivity
import com.seldeto.taiwan_news_yt.VideoItem
import presenters.DetailsPresenter
import app.source.SourceSelector
import app.source.VideoLauncher

class VideoDetailsFragment : DetailsSupportFragment() {

    /**
     * Chosen by ordinal from an intent extra; outside main mode it decides whether Play builds a
     * YouTube or a Dailymotion request.
     */
    private lateinit var m_linkMode: ChannelItem.ListType
    /**
     * Replaced on every action click and null before the first one, so calls on it use safe calls.
     */
    private var actionHelper: SourceSelector? = null

    private lateinit var mAdapter: ArrayObjectAdapter
    private lateinit var mBackgroundManager: BackgroundManager
    private lateinit var mPresenterSelector: ClassPresenterSelector

    /**
     * When non-null, the book wins over mainItem for the row, the images, the link and remove
     * handling.
     */
    private var book: VideoItem? = null
    private var mainItem: ChannelItem? = null
    /**
     * These ids are both the keys in the actions adapter and the Action ids matched on click;
     * SparseArrayObjectAdapter orders items by key, so they also fix the button order.
     */
    private val actionPlay = 1
    private val actionSource = 2
    private val actionFavorite = 3
    private val actionAddToList = 4
    private val actionRemove = 5
    private val actionSettings = 6
    /**
     * Read from the boolean extra feifei, which is true when absent. Main mode offers source, list
     * and settings buttons; the other mode offers a favorite toggle.
     */
    private var isMainMode = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBackgroundManager = BackgroundManager.getInstance(getActivity())
        mBackgroundManager.attach(getActivity()?.window)
        // Assumes a host activity with an intent; otherwise the non-null assertion throws.
        val activityIntent: Intent = getActivity()?.intent!!
        isMainMode = activityIntent.getBooleanExtra("feifei", true)
        if (activityIntent.hasExtra("oneBook"))
            book = activityIntent.getSerializableExtra("oneBook") as VideoItem
        if (activityIntent.hasExtra("mainItem")) {
            mainItem = activityIntent.getSerializableExtra("mainItem") as ChannelItem
        }
        // The extra must be a valid ListType ordinal: a missing extra gives 0, the first constant,
        // and an out-of-range value throws.
        m_linkMode = ChannelItem.ListType.values()[activityIntent.getIntExtra("ItemYT", 0)]
        // Order matters, because setupPresenters creates mAdapter and setupDetails then fills it.
        setupPresenters()
        setupDetails()
    }

    override fun onResume() {
        super.onResume()
        try {
            val metrics = DisplayMetrics()
            // The screen size feeds the non-image background style; with no display, the metrics
            // stay zero.
            val display = requireActivity().windowManager?.defaultDisplay
            if (display != null) { display.getMetrics(metrics) }
            // The stored style defaults to 4 on API 23 and above and to 1 below. Only 4 loads the
            // item's own image as the background.
            val bgStyle = AppUtils.getAppPreferences(requireActivity()).getInt(
                "background_style"
                , if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 4 else 1
            )
            if (bgStyle != 4) AppUtils.applyLeanbackBackgroundStyle(getActivity(), mBackgroundManager, metrics.widthPixels, metrics.heightPixels)
            else { loadBackground(if (book != null) (book?.backgroundUrl ?: book?.thumbnailUrl) else { mainItem?.thumbnailUrl }) }
        } catch (ign: Exception) { }
        try {
            // Stops the selector made by the last action click, if there was one.
            actionHelper?.stop()
        } catch (ign: Exception) { }
    }

    override fun onStop() {
        mBackgroundManager.release()
        super.onStop()
    }

    private fun setupPresenters() {
        val presenter = DetailsPresenter()
        val rowPresenter = FullWidthDetailsOverviewRowPresenter(presenter)
        rowPresenter.setBackgroundColor(androidx.core.content.ContextCompat.getColor(requireActivity(), R.color.lb_default_brand_color))
        rowPresenter.setInitialState(FullWidthDetailsOverviewRowPresenter.STATE_FULL)
        rowPresenter.setParticipatingEntranceTransition(false)
        // Each button click goes to the companion's onActionClicked with this fragment.
        rowPresenter.setOnActionClickedListener { action: Action -> onActionClicked(this, action) }

        mPresenterSelector = ClassPresenterSelector()
        mPresenterSelector.addClassPresenter(DetailsOverviewRow::class.java, rowPresenter)
        mPresenterSelector.addClassPresenter(ListRow::class.java, ListRowPresenter())

        mAdapter = ArrayObjectAdapter(mPresenterSelector)
        setAdapter(mAdapter)
    }

    private fun setupDetails() {
        val row = DetailsOverviewRow(book ?: mainItem)
        try {
            val url = if (book != null) (book?.backgroundUrl ?: book?.thumbnailUrl) else mainItem?.thumbnailUrl
            // The entrance transition starts only from onResourceReady, once a bitmap arrives.
            // Exceptions are swallowed, so the row is still added below.
            Glide.with(this).asBitmap().error(R.drawable.dehaze_white).load(AppUtils.firstUrl(url)).into(object: CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    row.setImageBitmap(this@VideoDetailsFragment.getActivity(), resource)
                    this@VideoDetailsFragment.startEntranceTransition()
                }
                override fun onLoadCleared(drawable: Drawable?) { }
            })
        } catch (ign: Exception) { }
        row.setActionsAdapter(createActions())
        mAdapter.add(row)
    }

    /**
     * Rebuilds the whole button set from the current state, so labels stay current when called
     * again after list or favorite changes.
     */
    private fun createActions(): SparseArrayObjectAdapter {
        val actions = SparseArrayObjectAdapter()
        actions.set(actionPlay, Action(actionPlay.toLong(), getString(R.string.play)))
        val link = if (book != null) book?.getSourceKey() else mainItem?.url
        if (isMainMode) {
            var chkStr = link
            // a link of the form ['a', 'b'] holds several sources
            if (chkStr?.startsWith("['") == true && chkStr.endsWith("']")) {
                // Example: ['a', 'b'] is stripped to a', 'b, which the quote-comma-quote pattern
                // splits into two parts, so Source is added. ['a'] gives one part and no Source.
                chkStr = chkStr.substring(2, chkStr.length - 2)
                if (chkStr.split("'\\s*?,\\s*?'".toRegex()).size > 1) {
                    // Clicking the source action calls play(link).
                    actions.set(actionSource, Action(actionSource.toLong(), getString(R.string.source)))
                }
            }

            if (book != null) {
                // A result of 0 or 1 offers adding to the favorite list (a plain add or a migrate
                // label), 3 offers removal, and any other value adds neither.
                val matchIndex = DataStore.matchFlags(link, book?.title)
                if (matchIndex == 0 || matchIndex == 1) {
                    var title = if (matchIndex == 0) getString(R.string.add) + " → " + getString(R.string.menu_title_favorite) else getString(R.string.migrate) + getString(R.string.menu_title_favorite)
                    actions.set(actionAddToList, Action(actionAddToList.toLong(), title))
                } else if (matchIndex == 3) {
                    actions.set(actionRemove, Action(actionRemove.toLong(), getString(R.string.remove) + getString(R.string.menu_title_favorite)))
                }
            } else {
                // Without a book, only a user-defined channel entry can be removed.
                if (mainItem?.userDefined == true) actions.set(actionRemove, Action(actionRemove.toLong(), getString(R.string.remove) + getString(R.string.menu_title_favorite)))
            }
            actions.set(actionSettings, Action(actionSettings.toLong(), getString(R.string.action_settings)))
        } else {
            var title: String
            // The label flips with the stored favorite state; the click handler repeats this check
            // to choose between add and remove.
            var isFav = DataStore.isFavorite(getContext(), link)
            title = getString(if (isFav) R.string.remove_favorite else R.string.add_favorite)
            actions.set(actionFavorite, Action(actionFavorite.toLong(), title))
            actions.set(actionSettings, Action(actionSettings.toLong(), getString(R.string.action_settings)))
        }
        return actions
    }

    private fun loadBackground(url: String?) {
        val fragment = this@VideoDetailsFragment
        Glide.with(fragment).asBitmap().centerCrop().load(AppUtils.firstUrl(url)).into(object: CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                fragment.mBackgroundManager.setBitmap(resource)
            }

            override fun onLoadCleared(drawable: Drawable?) {
            }
        })
    }

    companion object {
        /**
         * Writes the chosen setting into the tag of the selector's channel; it does nothing when
         * there is no selector or channel.
         */
        private fun applySettingValue(theGF: VideoDetailsFragment, value: String) {
            theGF.actionHelper?.channel?.tag = value
        }

        /**
         * Dispatches a button by its id after building a new SourceSelector with mainItem's iframe
         * cookies, even when a book is shown.
         */
        private fun onActionClicked(theGF: VideoDetailsFragment, action: Action) {
            var link: String? = null
            val item = theGF.mainItem
            val cookies = item?.cookieIframe
            theGF.actionHelper = SourceSelector(theGF.getActivity(), cookies)
            // A book gives the selector its title, logo, sources and auto-pick, and the link is
            // its source key. A channel sets only the title and item. With neither, link stays
            // null.
            if (theGF.book != null) {
                theGF.actionHelper!!.setTitle(theGF.book?.title)
                    .enableAutoPick()
                    .setTitleFrom(theGF.book)
                    .setLogo(theGF.book?.thumbnailUrl)
                    .setSources(theGF.book?.getSources())
                link = theGF.book?.getSourceKey()
            } else if (item != null) {
                theGF.actionHelper!!.setTitle(item.title)?.setItem(item)
                link = item.url
            }
            val actionId = action.getId()

            if (actionId == theGF.actionPlay.toLong()) {
                if (theGF.isMainMode) theGF.actionHelper?.playDefault(link)
                else {
                    val videoSrc = HashMap<String, String>()
                    // Example: eDailymotion or eDMSearch sends type dailymotion with the link as
                    // id. Any other mode sends type youtube with the id, the book's video URL, its
                    // list id if there is one, and isLive T for eLive. That path needs a book with
                    // a video URL, or the assertions throw.
                    if (theGF.m_linkMode != ChannelItem.ListType.eDailymotion ) {
                        if (theGF.m_linkMode != ChannelItem.ListType.eDMSearch) {
                            videoSrc["type"] = "youtube"
                            videoSrc["id"] = link!!
                            val ytURL = theGF.book?.getVideoUrl()
                            videoSrc["url"] = ytURL!!
                            if (theGF.book?.getListId() != null ) videoSrc["list"] = theGF.book?.getListId()!!
                            if (theGF.m_linkMode == ChannelItem.ListType.eLive) videoSrc["isLive"] = "T"
                        } else {
                            videoSrc["type"] = "dailymotion"
                            videoSrc["id"] = link!!
                        }
                    } else {
                        videoSrc["type"] = "dailymotion"
                        videoSrc["id"] = link!!
                    }
                    VideoLauncher().launchPlayer(theGF.getActivity(), videoSrc, theGF.actionHelper?.getTitle())
                }
            } else if (actionId == theGF.actionSource.toLong()) {
                theGF.actionHelper?.play(link)
            } else if (actionId == theGF.actionAddToList.toLong()) {
                // The buttons are rebuilt after saving, so the label follows whatever matchFlags
                // now reports.
                theGF.actionHelper?.saveCombo(link)
                var row = theGF.mAdapter.get(0)
                if (row is DetailsOverviewRow) row.setActionsAdapter(theGF.createActions())
            } else if (actionId == theGF.actionRemove.toLong()) {
                if (item != null && theGF.book == null) {
                    // The shown book takes precedence, so mainItem is deleted only when there is
                    // no book.
                    if(theGF.actionHelper?.deleteRecord(item) == true) {
                        // Flags the main screen for refresh before closing this one, because the
                        // deleted entry is what this screen showed.
                        MainActivity.needRefresh = true
                        theGF.getActivity()?.finish()
                    }
                    return
                }
                if (theGF.book != null) {
                    // A removed book stays on screen, so only the buttons are rebuilt after the
                    // refresh flag is set.
                    if(theGF.actionHelper?.removeUrl(link) == true) {
                        MainActivity.needRefresh = true
                        val row = theGF.mAdapter.get(0)
                        if (row is DetailsOverviewRow) row.setActionsAdapter(theGF.createActions())
                    }
                    return
                }
            } else if (actionId == theGF.actionFavorite.toLong()) {
                // Favorite state is checked by link, but the book itself is added or removed; this
                // button exists only outside main mode.
                if (DataStore.isFavorite(theGF.getActivity(), link)) DataStore.removeFavorite(theGF.getActivity(), theGF.book)
                else DataStore.addFavorite(theGF.getActivity(), theGF.book)
                var row = theGF.mAdapter.get(0)
                if (row is DetailsOverviewRow) row.setActionsAdapter(theGF.createActions())
            } else if (actionId == theGF.actionSettings.toLong()) {
                if (theGF.isMainMode) {
                    // Opens the dialog with the channel's current tag, and applySettingValue
                    // writes the chosen value back.
                    SettingActivity.showPlayerToolDialog(theGF.getContext(), theGF.actionHelper?.getChannel()?.tag) {
                        applySettingValue(theGF, it)
                    }
                } else SettingActivity.showPlayMethodDialog(theGF.getContext())
            } else {
                // Any other id only shows the action's text.
                Toast.makeText(theGF.getActivity(), action.toString(), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
