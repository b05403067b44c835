package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import contentserver.ContentServer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Start;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

/** The app opened from its start command sends the start-up (init) request to the server setting, and its answer is applied. */
@RunWith(RobolectricTestRunner.class)
public class StartupRequestsTest {
    @After
    public void stopServer() {
        ContentServer.stop();
    }

    @Test
    public void startCommandInitRequestReachesTheServerAndIsApplied() throws Exception {
        String server = ContentServer.start(0);
        Start.pointAtServer(server);
        // The start command: the manifest's launcher entry.
        Start.open("", null, null, null);

        assertEquals(server, NetworkTaskManagerProvider.getNetworkTaskManager().getInitFuture().get(60, TimeUnit.SECONDS));
        assertTrue(String.valueOf(ContentServer.requests()),
                ContentServer.requests().stream().anyMatch(r -> r.startsWith("/service/V2/init?")));
        // The answer's server time reads in the app's date format.
        ConsultationModeUnit.dateFormat.parse(YMKInitDomainHandler.getInitResponse().getServerTime());
    }
}
