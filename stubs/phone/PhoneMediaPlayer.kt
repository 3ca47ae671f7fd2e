// Stand-in phone's media player (see Phone.kt): Robolectric's player shadow, answering the video
// size of the registered clip it plays.
package phone

import android.media.MediaPlayer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer

@Implements(MediaPlayer::class)
class PhoneMediaPlayer : ShadowMediaPlayer() {
    @Implementation
    override fun getVideoWidth(): Int = Phone.videoSize(dataSource)?.first ?: 0

    @Implementation
    override fun getVideoHeight(): Int = Phone.videoSize(dataSource)?.second ?: 0
}
