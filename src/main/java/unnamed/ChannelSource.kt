package unnamed

/** A channel's playable source: the same record as the backend's stream source. */
typealias ChannelSource = com.norrarix.watch.data.model.StreamSource
