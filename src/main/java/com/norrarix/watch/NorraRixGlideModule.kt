/*
 * Configures Glide app-wide. By default every request caches both original and transformed data on
 * disk. Network loads of GlideUrl go through a dedicated OkHttp client with 20-second connect and
 * read timeouts, redirect following and ImageRequestInterceptor.
 */
package com.norrarix.watch

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.request.RequestOptions
import app.stream.ImageRequestInterceptor
import java.io.InputStream
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

@GlideModule
class NorraRixGlideModule : AppGlideModule() {

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        builder.setDefaultRequestOptions(
            RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
        )
    }

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // تكوين OkHttp client لـ Glide
        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .followRedirects(true) // إعادة التوجيه تلقائياً
            .followSslRedirects(true) // إعادة توجيه SSL
            .addInterceptor(ImageRequestInterceptor())
            .build()

        // replace drops the default loaders for this model and data pair, so GlideUrl fetches use
        // the client built above.
        registry.replace(
            GlideUrl::class.java,
            InputStream::class.java,
            OkHttpUrlLoader.Factory(okHttpClient)
        )
    }

    /**
     * Returning false makes Glide skip scanning the manifest for legacy module declarations.
     */
    override fun isManifestParsingEnabled(): Boolean = false
}
