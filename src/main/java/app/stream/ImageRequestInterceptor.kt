package app.stream

import okhttp3.Interceptor
import okhttp3.Response

/** Sends image requests with the headers that image hosts expect from a browser. */
class ImageRequestInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(
        chain.request().newBuilder()
            .header("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile")
            .header("Accept", "image/webp,image/*,*/*;q=0.8")
            .build()
    )
}
