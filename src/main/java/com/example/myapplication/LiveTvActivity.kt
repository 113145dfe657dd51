package com.example.myapplication

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import java.io.IOException
import java.text.Normalizer
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * The account's live channels. A tapped channel, or the one TARGET_CHANNEL_NAME names, is tuned by
 * giving its stream URL to the video view (or to another app when the external player is chosen)
 * and is recorded in EagleTvConfig's recent channels; a button toggles it as a favourite.
 */
class LiveTvActivity : BaseActivity() {

    private val gson = Gson()
    private lateinit var playerView: VideoView
    private lateinit var tvChannelName: TextView
    private lateinit var btnToggleFav: Button
    private var channels: List<LiveStream> = emptyList()
    private var current: LiveStream? = null
    private val channelAdapter = ChannelAdapter { channels }
    private val recentAdapter = ChannelAdapter { EagleTvConfig.getRecentChannels(this) }

    private val client by lazy {
        OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_tv)
        findViewById<View>(R.id.btnBackLiveTv).setOnClickListener { finish() }
        playerView = findViewById(R.id.playerView)
        tvChannelName = findViewById(R.id.tvOsdChannelName)
        btnToggleFav = findViewById(R.id.btnToggleFav)
        findViewById<RecyclerView>(R.id.rvChannels).apply {
            layoutManager = LinearLayoutManager(this@LiveTvActivity)
            temaNasLinhas()
            adapter = channelAdapter
        }
        findViewById<RecyclerView>(R.id.rvRecentChannels).apply {
            layoutManager = LinearLayoutManager(this@LiveTvActivity, LinearLayoutManager.HORIZONTAL, false)
            temaNasLinhas()
            adapter = recentAdapter
        }
        btnToggleFav.setOnClickListener {
            current?.let {
                EagleTvConfig.toggleFavoriteChannel(this, it.streamId)
                atualizarFavorito()
                channelAdapter.notifyDataSetChanged()
            }
        }
        atualizarFavorito()
        carregarCanais()
    }

    private fun carregarCanais() {
        client.pedir(IptvServiceConfig.playerApiUrl(this, "get_live_streams"), object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { tvChannelName.text = "Não foi possível carregar os canais." }
            }
            override fun onResponse(call: Call, response: Response) {
                val list: List<LiveStream> = try {
                    gson.fromJson(response.body?.string(), LiveStreamListTypeToken().type) ?: emptyList()
                } catch (_: Exception) { emptyList() }
                runOnUiThread { mostrarCanais(list) }
            }
        })
    }

    private fun mostrarCanais(list: List<LiveStream>) {
        channels = list
        channelAdapter.notifyDataSetChanged()
        val target = intent.getStringExtra("TARGET_CHANNEL_NAME")?.takeIf { it.isNotBlank() } ?: return
        val found = findChannel(list, target)
        if (found != null) {
            sintonizar(found)
        } else {
            tvChannelName.text = "Canal \"$target\" não encontrado."
            Toast.makeText(this, "Canal \"$target\" não encontrado", Toast.LENGTH_LONG).show()
        }
    }

    private fun sintonizar(channel: LiveStream) {
        current = channel
        tvChannelName.text = channel.name
        val uri = Uri.parse(streamUrl(this, channel.streamId))
        if (SettingsActivity.playerType(this) == SettingsActivity.PLAYER_EXTERNAL) {
            startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/*"))
        } else {
            val zoom = if (EagleTvConfig.getAspectMode(this) == EagleTvConfig.ASPECT_ZOOM) 1.25f else 1f
            playerView.scaleX = zoom
            playerView.scaleY = zoom
            playerView.setVideoURI(uri)
            playerView.start()
        }
        EagleTvConfig.recordRecentChannel(this, channel)
        recentAdapter.notifyDataSetChanged()
        atualizarFavorito()
    }

    private fun atualizarFavorito() {
        val channel = current
        btnToggleFav.isEnabled = channel != null
        btnToggleFav.setText(
            if (channel != null && EagleTvConfig.isFavoriteChannel(this, channel.streamId)) R.string.fav_remove else R.string.fav_add
        )
    }

    private inner class ChannelAdapter(private val source: () -> List<LiveStream>) : RecyclerView.Adapter<ChannelAdapter.Holder>() {
        private var shown: List<LiveStream> = emptyList()

        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val number: TextView = view.findViewById(R.id.tvChannelNumber)
            val name: TextView = view.findViewById(R.id.tvChannelName)
            val star: TextView = view.findViewById(R.id.tvFavStar)
        }

        override fun getItemCount(): Int = source().also { shown = it }.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false).apply {
                // The recent channels stand side by side, each as wide as its name.
                if (parent.id == R.id.rvRecentChannels) layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            })

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val channel = shown[position]
            holder.number.text = channel.num.toString()
            holder.name.text = channel.name
            holder.star.visibility = if (EagleTvConfig.isFavoriteChannel(this@LiveTvActivity, channel.streamId)) View.VISIBLE else View.INVISIBLE
            holder.itemView.setOnClickListener { sintonizar(channel) }
        }
    }

    companion object {
        /** The channel's stream URL in the stream type chosen in the settings. */
        fun streamUrl(context: Context, streamId: Int): String =
            "${IptvServiceConfig.baseUrl(context)}/live/${Uri.encode(IptvServiceConfig.username(context))}/" +
                "${Uri.encode(IptvServiceConfig.password(context))}/$streamId.${SettingsActivity.streamType(context)}"

        private fun normalizar(name: String): String =
            Normalizer.normalize(name, Normalizer.Form.NFD).replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
                .lowercase().replace(Regex("[^a-z0-9]+"), " ").trim()

        /** The channel whose name is the target's, ignoring case, accents and punctuation; else one that contains it. */
        fun findChannel(channels: List<LiveStream>, target: String): LiveStream? {
            val wanted = normalizar(target)
            if (wanted.isEmpty()) return null
            return channels.firstOrNull { normalizar(it.name) == wanted }
                ?: channels.firstOrNull { normalizar(it.name).contains(wanted) }
        }
    }
}
