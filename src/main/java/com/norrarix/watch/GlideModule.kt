/*
 * Subclasses Glide's AppGlideModule without overriding anything, so it adds no configuration of
 * its own.
 */
package com.norrarix.watch

import com.bumptech.glide.module.AppGlideModule

class GlideModule : AppGlideModule()
