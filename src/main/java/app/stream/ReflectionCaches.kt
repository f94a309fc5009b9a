/*
 * Keeps five ClassCache instances, each built from its own CacheLoaders entry, and resolves a Java
 * class to its ReflectedKClass through the first.
 */
package app.stream

object ReflectionCaches {
    @JvmField
    val firstCache = ClassCache(CacheLoaders.first)
    @JvmField
    val secondCache = ClassCache(CacheLoaders.second)
    @JvmField
    val thirdCache = ClassCache(CacheLoaders.third)
    @JvmField
    val fourthCache = ClassCache(CacheLoaders.fourth)
    @JvmField
    val fifthCache = ClassCache(CacheLoaders.fifth)

    @JvmStatic
    fun getOrCreateKotlinClass(jClass: Class<*>): ReflectedKClass<*> {
        // Only firstCache serves this lookup.
        return firstCache.get(jClass) as ReflectedKClass<*>
    }
}
