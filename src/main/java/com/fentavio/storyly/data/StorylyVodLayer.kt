/*
 * Describes a video layer placed by x, y, w, h and rotation, usable with kotlinx.serialization and
 * Parcelable; it resolves once whether video and thumbnail come from a URL or a path.
 */
package com.fentavio.storyly.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Parcelize
@Serializable
data class StorylyVodLayer(
    @SerialName("x") val x: Float,
    @SerialName("y") val y: Float,
    @SerialName("w") val w: Float,
    @SerialName("h") val h: Float,

    @SerialName("video_url") var videoUrl: String? = null,
    @SerialName("video_path") var videoPath: String? = null,

    @SerialName("thumbnail_url") var thumbnailUrl: String? = null,
    @SerialName("thumbnail_path") var thumbnailPath: String? = null,

    @SerialName("rotation") val rotation: Float = 0f
) : BaseLayer(), Parcelable {
    /**
     * URL wins when both are set, and neither set still yields VideoUrl; for example
     * videoUrl=null, videoPath="a.mp4" gives VideoPath.
     */
    internal val videoSource: VideoSourceType =
        if (videoUrl != null) VideoSourceType.VideoUrl
        else if (videoPath != null) VideoSourceType.VideoPath
        else VideoSourceType.VideoUrl

    /**
     * Same precedence, fixed at construction, so later writes to the var fields don't change it.
     */
    internal val thumbnailSource: ThumbnailSourceType =
        if (thumbnailUrl != null) ThumbnailSourceType.ThumbnailUrl
        else if (thumbnailPath != null) ThumbnailSourceType.ThumbnailPath
        else ThumbnailSourceType.ThumbnailUrl

    enum class VideoSourceType {
        VideoUrl, VideoPath
    }

    enum class ThumbnailSourceType {
        ThumbnailUrl, ThumbnailPath
    }
    companion object
}
