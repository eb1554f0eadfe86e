// The Application that Robolectric starts (robolectric.properties: application=stubs.ApplicazioneStandIn)
// for the start and the tests: it installs the stand-ins for the system parts that Robolectric lacks
// (AndroidKeyStore, MediaStore's Download collection), then the app runs as on a device.
package stubs

import android.app.Application
import org.robolectric.Robolectric

class ApplicazioneStandIn : Application() {
    override fun onCreate() {
        super.onCreate()
        AndroidKeyStoreStub.installa()
        Robolectric.setupContentProvider(ProviderDownloadStub::class.java, "media")
    }
}
