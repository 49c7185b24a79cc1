package com.seldeto.tv_leanback

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.widget.Toast

import androidx.leanback.app.BackgroundManager
import androidx.leanback.app.g_2
import androidx.leanback.widget.Action
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.J_2
import androidx.leanback.widget.K_2
import androidx.leanback.widget.d_2
import androidx.leanback.widget.l0_2
import androidx.leanback.widget.v_2

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.seldeto.taiwan_news_yt.AppUtils
import com.seldeto.taiwan_news_yt.Book
import com.seldeto.taiwan_news_yt.DataStore
import com.seldeto.taiwan_news_yt.MainActivity
import com.seldeto.taiwan_news_yt.R
import com.seldeto.taiwan_news_yt.SettingActivity
import com.seldeto.taiwan_news_yt.main_item
import presenters.DetailsPresenter
import app.source.SourceSelector
import app.source.VideoLauncher

class VideoDetailsFragment : g_2() {

    private lateinit var m_linkMode: main_item.ListType
    private var actionHelper: SourceSelector? = null

    private lateinit var mAdapter: d_2
    private lateinit var mBackgroundManager: BackgroundManager
    private lateinit var mPresenterSelector: ClassPresenterSelector

    private var book: Book? = null
    private var mainItem: main_item? = null
    private val actionPlay = 1
    private val actionLike = 2
    private val actionFavorite = 3
    private val actionAddToList = 4
    private val actionRemove = 5
    private val actionSettings = 6
    private var isMainMode = true

    override fun z0(savedInstanceState: Bundle?) {
        super.z0(savedInstanceState)
        mBackgroundManager = BackgroundManager.getInstance(v())
        mBackgroundManager.attach(v()?.window)
        // Non-null is asserted here, so a null activity or intent throws.
        val activityIntent: Intent = v()?.intent!!
        // A missing "feifei" extra keeps main mode.
        isMainMode = activityIntent.getBooleanExtra("feifei", true)
        if (activityIntent.hasExtra("oneBook"))
            book = activityIntent.getSerializableExtra("oneBook") as Book
        if (activityIntent.hasExtra("mainItem")) {
            mainItem = activityIntent.getSerializableExtra("mainItem") as main_item
        }
        // A missing "ItemYT" extra gives index 0, the first ListType entry; an index outside the
        // values range throws.
        m_linkMode = main_item.ListType.values()[activityIntent.getIntExtra("ItemYT", 0)]
        setupPresenters()
        setupDetails()
    }

    override fun U0() {
        super.U0()
        try {
            val metrics = DisplayMetrics()
            val display = A1().windowManager?.defaultDisplay
            if (display != null) { display.getMetrics(metrics) }
            val bgStyle = AppUtils.getAppPreferences(A1()).getInt(
                "background_style"
                , if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 4 else 1
            )
            if (bgStyle != 4) AppUtils.applyLeanbackBackgroundStyle(v(), mBackgroundManager, metrics.widthPixels, metrics.heightPixels)
            else { loadBackground(if (book != null) (book?.backgroundUrl ?: book?.logoUrl) else { mainItem?.imageUrl }) }
        } catch (ign: Exception) { }
        try {
            // actionHelper is rebuilt on every click, so only the latest one is stopped here.
            actionHelper?.stop()
        } catch (ign: Exception) { }
    }

    override fun X0() {
        mBackgroundManager.r()
        super.X0()
    }

    private fun setupPresenters() {
        val fragment = this
        val presenter = DetailsPresenter()
        val rowPresenter = v_2(presenter)
        rowPresenter.Q(androidx.core.content.b_2.c(A1(), R.color.lb_default_brand_color))
        rowPresenter.R(1)
        rowPresenter.T(false)
        rowPresenter.S { action: Action -> onActionClicked(fragment, action) }

        mPresenterSelector = ClassPresenterSelector()
        mPresenterSelector.addClassPresenter(DetailsOverviewRow::class.java, rowPresenter)
        mPresenterSelector.addClassPresenter(J_2::class.java, K_2())

        mAdapter = d_2(mPresenterSelector)
        z2(mAdapter)
    }

    private fun setupDetails() {
        // When both extras are present, the book is the row item.
        val row = DetailsOverviewRow(book ?: mainItem)
        try {
            val url = if (book != null) (book?.backgroundUrl ?: book?.logoUrl) else mainItem?.imageUrl
            (Glide.with(this).m().i(R.drawable.dehaze_white) as RequestBuilder<Bitmap>).load(url).into(object: H1.c_2<Bitmap>() {
                override fun e(resource: Bitmap, transition: I1.b_2<in Bitmap>?) {
                    row.setImageBitmap(this@VideoDetailsFragment.v(), resource)
                    this@VideoDetailsFragment.q2()
                }
                override fun h(drawable: Drawable?) { }
            })
        } catch (ign: Exception) { }
        // The image arrives asynchronously, so the actions are set without waiting for the bitmap.
        row.k(createActions())
        mAdapter.p(row)
    }

    private fun createActions(): l0_2 {
        val actions = l0_2()
        actions.o(actionPlay, Action(actionPlay.toLong(), b0(R.string.play)))
        val link = if (book != null) book?.link else mainItem?.link
        if (isMainMode) {
            var chkStr = link
            // a link of the form ['a', 'b'] holds several sources
            if (chkStr?.startsWith("['") == true && chkStr.endsWith("']")) {
                // Strips the leading [' and trailing ']. For example, "['a', 'b']" becomes "a',
                // 'b", which splits into 2 parts, so the source action is shown.
                chkStr = chkStr.substring(2, chkStr.length - 2)
                if (chkStr.split("'\\s*?,\\s*?'".toRegex()).size > 1) {
                    // This reuses the actionLike id with the source label; clicking it calls
                    // play(link).
                    actions.o(actionLike, Action(actionLike.toLong(), b0(R.string.source)))
                }
            }

            if (book != null) {
                val matchIndex = DataStore.matchFlags(link, book?.title)
                // Match 0 offers add and 1 offers migrate. Match 3 offers remove; any other value
                // shows neither.
                if (matchIndex == 0 || matchIndex == 1) {
                    var title = if (matchIndex == 0) b0(R.string.add) + " → " + b0(R.string.menu_title_favorite) else b0(R.string.migrate) + b0(R.string.menu_title_favorite)
                    actions.o(actionAddToList, Action(actionAddToList.toLong(), title))
                } else if (matchIndex == 3) {
                    actions.o(actionRemove, Action(actionRemove.toLong(), b0(R.string.remove) + b0(R.string.menu_title_favorite)))
                }
            } else {
                // Without a book, remove is offered only for user-defined items.
                if (mainItem?.userDefined == true) actions.o(actionRemove, Action(actionRemove.toLong(), b0(R.string.remove) + b0(R.string.menu_title_favorite)))
            }
            actions.o(actionSettings, Action(actionSettings.toLong(), b0(R.string.action_settings)))
        } else {
            var title: String
            // The label reflects the current favorite state and is rebuilt after each toggle.
            var isFav = DataStore.isFavorite(B(), link)
            title = b0(if (isFav) R.string.remove_favorite else R.string.add_favorite)
            actions.o(actionFavorite, Action(actionFavorite.toLong(), title))
            actions.o(actionSettings, Action(actionSettings.toLong(), b0(R.string.action_settings)))
        }
        return actions
    }

    private fun loadBackground(url: String?) {
        val fragment = this@VideoDetailsFragment
        (Glide.with(fragment).m().c() as RequestBuilder<Bitmap>).load(url).into(object: H1.c_2<Bitmap>() {
            override fun e(resource: Bitmap, transition: I1.b_2<in Bitmap>?) {
                fragment.mBackgroundManager.setBitmap(resource)
            }

            override fun h(drawable: Drawable?) {
            }
        })
    }

    companion object {
        private fun applySettingValue(theGF: VideoDetailsFragment, value: String) {
            theGF.actionHelper?.channel?.tag = value
        }

        private fun onActionClicked(theGF: VideoDetailsFragment, action: Action) {
            var link: String? = null
            val item = theGF.mainItem
            val cookies = item?.cookies
            // A fresh selector replaces the previous one on every click, including clicks that
            // never play.
            theGF.actionHelper = SourceSelector(theGF.v(), cookies)
            if (theGF.book != null) {
                theGF.actionHelper!!.setTitle(theGF.book?.title)
                    .enableAutoPick()
                    .setTitleFrom(theGF.book)
                    .setLogo(theGF.book?.logoUrl)
                    .setSources(theGF.book?.getSources())
                link = theGF.book?.link
            } else if (item != null) {
                theGF.actionHelper!!.setTitle(item.title)?.setItem(item)
                link = item.link
            }
            val actionId = action.b()

            if (actionId == theGF.actionPlay.toLong()) {
                if (theGF.isMainMode) theGF.actionHelper?.playDefault(link)
                else {
                    val videoSrc = HashMap<String, String>()
                    // eDailymotion and eDMSearch both send a dailymotion type with just the id.
                    // Every other mode sends youtube.
                    if (theGF.m_linkMode != main_item.ListType.eDailymotion ) {
                        if (theGF.m_linkMode != main_item.ListType.eDMSearch) {
                            videoSrc["type"] = "youtube"
                            videoSrc["id"] = link!!
                            val ytURL = theGF.book?.getVideoUrl()
                            // Throws when there is no book or it has no video URL, even though the
                            // link came from mainItem.
                            videoSrc["url"] = ytURL!!
                            if (theGF.book?.getPlaylistId() != null ) videoSrc["list"] = theGF.book?.getPlaylistId()!!
                            // The live flag "T" is added only in eLive mode.
                            if (theGF.m_linkMode == main_item.ListType.eLive) videoSrc["isLive"] = "T"
                        } else {
                            videoSrc["type"] = "dailymotion"
                            videoSrc["id"] = link!!
                        }
                    } else {
                        videoSrc["type"] = "dailymotion"
                        videoSrc["id"] = link!!
                    }
                    VideoLauncher().launchPlayer(theGF.v(), videoSrc, theGF.actionHelper?.getTitle())
                }
            } else if (actionId == theGF.actionLike.toLong()) {
                theGF.actionHelper?.play(link)
            } else if (actionId == theGF.actionAddToList.toLong()) {
                theGF.actionHelper?.saveCombo(link)
                // Index 0 is the details row added in setupDetails. Rebuilding its actions
                // refreshes the labels after the change.
                var row = theGF.mAdapter.a(0)
                if (row is DetailsOverviewRow) row.k(theGF.createActions())
            } else if (actionId == theGF.actionRemove.toLong()) {
                if (item != null) {
                    // mainItem takes precedence, so the book branch below runs only when mainItem
                    // is null.
                    if(theGF.actionHelper?.deleteRecord(item) == true) {
                        MainActivity.needRefresh = true
                        // The screen closes only after a successful delete, since the shown item
                        // no longer exists.
                        theGF.v()?.finish()
                    }
                    return
                }
                if (theGF.book != null) {
                    if(theGF.actionHelper?.removeUrl(link) == true) {
                        MainActivity.needRefresh = true
                        val row = theGF.mAdapter.a(0)
                        if (row is DetailsOverviewRow) row.k(theGF.createActions())
                    }
                    return
                }
            } else if (actionId == theGF.actionFavorite.toLong()) {
                // Favorite state is checked by link, but the add or remove is done with the book.
                if (DataStore.isFavorite(theGF.v(), link)) DataStore.removeFavorite(theGF.v(), theGF.book)
                else DataStore.addFavorite(theGF.v(), theGF.book)
                var row = theGF.mAdapter.a(0)
                if (row is DetailsOverviewRow) row.k(theGF.createActions())
            } else if (actionId == theGF.actionSettings.toLong()) {
                if (theGF.isMainMode) {
                    // The current channel tag is the starting value; the chosen value is written
                    // back to the channel tag.
                    SettingActivity.showPlayerToolDialog(theGF.B(), theGF.actionHelper?.getChannel()?.tag) {
                        applySettingValue(theGF, it)
                    }
                } else SettingActivity.showPlayMethodDialog(theGF.B())
            } else {
                // Any unrecognised action id only shows its text.
                Toast.makeText(theGF.v(), action.toString(), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
