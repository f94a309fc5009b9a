package com.norrarix.watch

import com.bumptech.glide.module.AppGlideModule

/**
 * Glide's annotation processor needs this class to generate the app's Glide API.
 */
@com.bumptech.glide.annotation.GlideModule
class GlideModule : AppGlideModule()
