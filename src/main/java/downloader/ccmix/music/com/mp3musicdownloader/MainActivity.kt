/*
 * Searches an online music catalogue for the typed text, lists the matching tracks, and downloads
 * a chosen track as an MP3 into the public downloads folder. A search sends a Volley string
 * request, and its JSON reply fills a FileListAdapter that is shown in the list. Tapping a row
 * starts a DownloadTask, which scrapes the track's page with Jsoup on a background thread for a
 * file link and then hands that link to DownloadManager on the UI thread. The nested types reach
 * the activity through the static mainContext, which onCreate sets first. A banner ad and an
 * interstitial are also loaded, and a 40-second timer keeps reloading the interstitial until one
 * has been dismissed.
 */
package downloader.ccmix.music.com.mp3musicdownloader

import android.Manifest
import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.app.DownloadManager
import android.net.Uri
import android.os.Environment
import android.support.v7.app.AppCompatActivity
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.Timer
import java.util.TimerTask
import java.util.Vector
import java.util.regex.Pattern

import org.json.JSONArray
import org.json.JSONException
import org.jsoup.Jsoup
import org.piwik.sdk.extra.PiwikApplication
import org.piwik.sdk.extra.TrackHelper

class MainActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Shared error handler for the search request, also called directly when the reply is not
     * valid JSON; it hides the spinner and shows a toast, reaching the views through mainContext
     * because it is an object with no activity of its own.
     */
    private object ErrorReporter : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError) {
            error.printStackTrace()
            val activity = MainActivity.mainContext!!
            (activity.findViewById(R.id.progressBar) as ProgressBar).visibility = View.GONE
            Toast.makeText(activity, "Search failed", Toast.LENGTH_LONG).show()
        }
    }
    companion object  {

        /**
         * Static handle on the live activity, used by ErrorReporter, DownloadTask and the ad
         * timer; every use dereferences it with !!, so none of those callers may run before
         * onCreate assigns it.
         */
        var mainContext : MainActivity? = null;

    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // Assigned before anything else so that callbacks created below can already find the
        // activity.
        MainActivity.mainContext = this;

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val application = application as PiwikApplication
        val t = application.tracker

        TrackHelper.track().download().with(t)


        // send screen views
        TrackHelper.track().screen(this).title("MainActivity").with(t) // generate screen view for this activity class

        (findViewById(R.id.ib_search) as View).setOnClickListener(this)

        (findViewById(R.id.sv) as ListView).setOnItemClickListener() { av : AdapterView<*>?, _:View,i: Int, _:Long -> run {
            // Row tap: show the spinner, then pass the row's page URL and title, in that order, to
            // DownloadTask, which hides the spinner again once its result reaches the UI thread.
            val progressBar = findViewById(R.id.progressBar) as ProgressBar
            progressBar.visibility = View.VISIBLE

            if (av != null) {
                DownloadTask().execute((av.getItemAtPosition(i) as FileData).getUrl(), (av.getItemAtPosition(i) as FileData).getTitle())
            }
        }
        }

        val editText = findViewById(R.id.et_search) as EditText
        // The Done, Go and Next keyboard actions all close the keyboard and run a search;
        // returning true marks the action as handled, while other actions fall through to the
        // default handling.
        editText.setOnEditorActionListener { v, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE,EditorInfo.IME_ACTION_GO,EditorInfo.IME_ACTION_NEXT -> {
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(v!!.windowToken, 0)
                    performSearch()

                    true
                }
                else -> false
            }
        }


        // The listener reacts to neither outcome, so the app continues whether or not access is
        // granted; a missing storage grant only shows up later, when a download is enqueued.
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.INTERNET)
                .withListener(PermissionListener())
                .check()

        bannerAd = AdView(this , "YOUR_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50)
        (findViewById(R.id.fbview) as LinearLayout).addView(bannerAd);
        // Request to load an ad
        bannerAd!!.loadAd();
        loadInterstitialAd();

        // Fires first after 40 s and then every 40 s (40*1000 ms) on the timer's own thread, so ad
        // loading is posted to the UI thread; while adDismissed is false, each tick builds and
        // loads a fresh interstitial, and once one has been dismissed the ticks do nothing.
        refreshTimer = Timer()
        refreshTimer!!.schedule(object : TimerTask() {
            override fun run() {
                if (!isAdDismissed()) {
                    MainActivity.mainContext!!.runOnUiThread(
                            { loadInterstitialAd(); })
                }
            }
        }, 40*1000, 40*1000)



    }

    override fun onDestroy() {
        // refreshTimer is set in onCreate, but requestQueue exists only after the first search, so
        // it is null-checked here.
        refreshTimer!!.cancel()
        requestQueue?.stop()
        super.onDestroy()
    }

    private var interstitialAd: InterstitialAd? = null;
    private var bannerAd : AdView? = null;


    private var refreshTimer: Timer? = null;

    private var requestQueue: RequestQueue? = null;

    /**
     * Volatile because the timer thread reads it while the ad listener writes it.
     */
    @Volatile private var adDismissed : Boolean = false;

    /**
     * Both callbacks are empty: the permission result is ignored and no rationale is shown.
     */
    class PermissionListener : MultiplePermissionsListener {
        override fun onPermissionsChecked(report: MultiplePermissionsReport) {
        }

        override fun onPermissionRationaleShouldBeShown(permissions: MutableList<PermissionRequest>, token: PermissionToken) {
        }
    }

    /**
     * One search hit: the display title and the URL of the track's HTML page, not of the audio
     * file itself; DownloadTask scrapes that page later.
     */
    class FileData() {

        private var title : String = ""
        private var url : String = ""

        fun getTitle() :String{
            return this.title
        }
        fun setTitle(t : String) {
            this.title = t
        }
        fun getUrl() :String{
            return this.url
        }
        fun setUrl(t : String) {
            this.url = t
        }

    }

    /**
     * Holds the rows in a Vector that performSearch fills completely before attaching the adapter;
     * setContext must be called before any row is drawn, because getView inflates rows with that
     * context.
     */
    class FileListAdapter() : BaseAdapter() {

        private var fileList = Vector<FileData>();
        private var context : Context? = null;

        fun setContext(ctx : Context) {
            this.context = ctx;
        }
        fun addFile(f : FileData) {
            fileList.add(f);
        }

        override fun getCount(): Int {
            return fileList.size;
        }

        override fun getItem(pos: Int): Any {
            return fileList.get(pos);
        }

        /**
         * Every row reports id 0; the row click handler works from the position, not the id.
         */
        override fun getItemId(pos: Int): Long {
            return 0;
        }

        /**
         * Reuses convertView when the list recycles a row, so only the title text is rebound; a
         * new row is inflated only when no view is offered.
         */
        override fun getView(pos: Int,  convertView: View?, parent: ViewGroup?) : View {
            var v : View
            if (convertView == null) {
                v = LayoutInflater.from(context).inflate(R.layout.view_line, null, false)
            } else {
                v = convertView
            }
            val tv = v.findViewById(R.id.tv_line) as TextView
            tv.setText(fileList.get(pos).getTitle());
            return v;
        }
    }
    /**
     * Takes exactly two strings, the page URL and then the title, and always finishes by posting a
     * DownloadStarter, so the spinner is hidden whether or not a link was found.
     */
    class DownloadTask : AsyncTask<String, Void, Void>() {
        /**
         * Runs on the UI thread; with a null url it only hides the spinner and gives no message.
         */
        class DownloadStarter(private val url: String?, val title: String) : Runnable {
            override fun run() {
                val progressBar = MainActivity.mainContext!!.findViewById(R.id.progressBar) as ProgressBar
                progressBar.visibility = View.GONE
                if (url != null) {
                    val activity = MainActivity.mainContext!!

                    val downloader = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    val request = DownloadManager.Request(Uri.parse(url))

                    // keep the title a single file name inside the downloads folder
                    var t = title.replace('/', '_')

                    // Example: a 70-character title keeps its first 64 characters and becomes a
                    // 68-character name once ".mp3" is added; "a/b" becomes "a_b.mp3".
                    if (t.length > 64) {
                        t = t.substring(0, 64)
                    }
                    t +=".mp3"

                    // Two downloads with the same cleaned title map to the same file path.
                    val f : File = File(
                            File(Environment.getExternalStorageDirectory(),
                                    Environment.DIRECTORY_DOWNLOADS),
                            t)

                    request.setDestinationUri(Uri.fromFile(f))

                    // A SecurityException from enqueue, such as when the storage grant is missing,
                    // ends the run with a toast in place of the start message.
                    try {
                        downloader.enqueue(request)
                    } catch (e: SecurityException) {
                        Toast.makeText(activity, "Download needs the storage permission", Toast.LENGTH_LONG).show()
                        return
                    }


                    Toast.makeText(activity, "Start Download: $t", Toast.LENGTH_LONG).show()

                }

            }
        }

        /**
         * Searches the page's whole HTML text for a script line that assigns an href to an element
         * whose id is _ep_ followed by digits, and takes the quoted value (group 2) as the file
         * URL; only the first match counts, and the greedy group runs to the last quote on that
         * line.
         */
        private fun parseDownloadPage(vararg url: String): Void? {
            val u = url[0]
            val t = url[1];

            var fileUrl: String? = null
            // A page that can't be fetched is handled as one without a link.
            try {
                val html = Jsoup.connect(u).get()
                html.getElementsByClass("playerdiv")

                val content = html.html()

                // find link, which points to a file:
                val pattern = Pattern.compile("<script type=\"text\\/javascript\"> \\$\\(\\'_ep_(\\d+)\\'\\).href = '(.*)'")
                val matcher = pattern.matcher(content)
                if (matcher.find()) {
                    fileUrl = content.substring(matcher.start(2), matcher.end(2))
                }
            } catch (e: IOException) {
            }

            // post download request into GUI thread:
            MainActivity.mainContext!!.runOnUiThread(DownloadStarter(fileUrl, t))
            return null
        }

        /**
         * The vararg is forwarded unchanged, so execute must pass the URL first and the title
         * second.
         */
        override fun doInBackground(vararg url: String): Void? {
            return parseDownloadPage(*url)
        }

    }

    /**
     * Does nothing for empty input; otherwise it logs a search event, shows the spinner and queues
     * a GET whose success handler builds a fresh adapter, replacing the earlier results.
     */
    fun performSearch() {
        val findText = findViewById(R.id.et_search) as EditText

        if (findText.getText().length > 0) {

            val q = findText.getText().toString()
            val app = application as PiwikApplication

            val t = app.tracker

            TrackHelper.track().event("search", q).with(t)

            // Instantiate the RequestQueue once.
            val queue = requestQueue ?: Volley.newRequestQueue(this).also { requestQueue = it }
            // The query is form-encoded as UTF-8, so "drum & bass" is sent as "drum+%26+bass".
            val url = "http://ccmixter.org/api/query?t=search_uploads&f=json&limit=30&search_type=any&s=" + URLEncoder.encode(q, "UTF-8")



            val jsonArrayRequest = object : StringRequest(Request.Method.GET, url, Response.Listener<String> {
                response-> try {

                val arr = JSONArray(response)

                val adapter = FileListAdapter()
                adapter.setContext(this@MainActivity)

                // An empty JSON array gives an empty list; any item missing file_page_url or
                // qsearch throws JSONException, which drops the whole reply and shows the failure
                // toast through ErrorReporter.
                for (pos in 0..arr.length() - 1) {
                    val obj = arr.getJSONObject(pos)
                    val url = obj.getString("file_page_url")
                    val qsearch = obj.getString("qsearch")

                    val fd = FileData()

                    // HTML parsing needed for some titles:
                    fd.setTitle(Html.fromHtml(qsearch).toString())
                    fd.setUrl(url)

                    adapter.addFile(fd)
                }
                // The spinner is hidden in the same step that installs the new adapter, so it
                // stays visible until the results are in place.
                this.runOnUiThread{
                    val progressBar = this.findViewById(R.id.progressBar) as ProgressBar
                    progressBar.visibility = View.GONE


                    (findViewById(R.id.sv) as ListView).setAdapter(adapter)

                }
            } catch (e: JSONException) { ErrorReporter.onErrorResponse(ParseError(e)) }
            }, ErrorReporter) {
            }

            val progressBar = findViewById(R.id.progressBar) as ProgressBar
            progressBar.visibility = View.VISIBLE

            // Add the request to the RequestQueue.
            queue.add(jsonArrayRequest)



        }
    }
    /**
     * Only the search button is handled; clicks from any other view, or a null view, are ignored.
     */
    public override fun onClick(v: View?) {

        when (v?.getId()) {
            R.id.ib_search -> performSearch()
        }
    }


    fun setAdDismissed(dismiss: Boolean) {
        adDismissed = dismiss;
    }

    fun getInterstitialAd(): InterstitialAd? {
        return interstitialAd;
    }

    /**
     * Each call replaces interstitialAd with a new instance, and its listener shows the ad as soon
     * as it loads; display and dismissal are recorded in adDismissed, which the refresh timer
     * reads.
     */
    fun loadInterstitialAd() {
        interstitialAd = InterstitialAd(this, "YOUR_INTERSTITIAL_PLACEMENT_ID")
        interstitialAd!!.setAdListener(object : AdListener, InterstitialAdListener {
            override fun onAdClicked(ad: Ad?) {

            }

            override fun onLoggingImpression(ad: Ad?) {

            }

            override fun onAdLoaded(ad: Ad) {
                getInterstitialAd()!!.show();

            }

            override fun onError(ad: Ad?, error: AdError) {
            }

            // Setting the flag stops the timer's reloads; a later display clears it again.
            override fun onInterstitialDismissed(ad: Ad) {
                setAdDismissed(true);
            }

            override fun onInterstitialDisplayed(ad: Ad) {
                setAdDismissed(false);
            }
        })
        interstitialAd!!.loadAd();
    }


    fun isAdDismissed(): Boolean {
        return adDismissed;

    }
}
