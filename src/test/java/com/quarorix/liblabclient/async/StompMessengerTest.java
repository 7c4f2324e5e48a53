/*
 * Checks the library's STOMP messaging against BackendStandIn. setUp seeds a user and a device
 * straight into the backend, logs in over REST and takes ownership of the device. Only then does
 * it connect a StompMessenger built from the user, the backend's user id and the JWT; tearDown
 * disconnects it. Each test first subscribes, then sleeps briefly so the subscription is in place
 * before anything is sent. It then triggers a message (a REST attribute write, a stream start, or
 * pings) and waits on a blocking queue that the listener fills.
 */
package com.quarorix.liblabclient.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.quarorix.client.zalravex.ZalravexDevice;
import com.quarorix.liblabclient.Owner;
import com.quarorix.liblabclient.User;
import com.quarorix.liblabclient.domain.Attribute;
import com.quarorix.liblabclient.domain.AuthData;
import com.quarorix.liblabclient.domain.SimpleDatapoint;
import com.quarorix.liblabclient.type.PatateModeConfig;
import com.zalravex.blueairandroid.AppTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.backend.BackendStandIn;

/** The STOMP link of the library against the backend stand-in. */
@RunWith(AppTestRunner.class)
public class StompMessengerTest {

    static final String EMAIL = "bo@mail.example", PASSWORD = "secret1";

    String jwt;
    StompMessenger messenger;

    @Before
    public void setUp() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        backend.reset();
        // addUser returns a long id; the messenger takes it as an int.
        int userId = (int) backend.addUser(EMAIL, PASSWORD);
        backend.addDevice("DEV1", "00:11:22:33:44:55", "aware", "Aware", "Bedroom");
        User user = User.Build(EMAIL, new AuthData(EMAIL, PASSWORD));
        user.Login();
        jwt = user.getJwt();
        // The device is owned before connecting, so the messages below concern a device linked to
        // this user.
        Owner.Build(EMAIL, jwt).Add("DEV1");
        messenger = new StompMessenger(user, userId, jwt);
        messenger.connect();
    }

    @After
    public void tearDown() {
        messenger.disconnect();
    }

    @Test
    public void fanSpeedChangeMadeThroughRestReachesTheListener() throws Exception {
        BlockingQueue<Attribute> changes = new LinkedBlockingQueue<>();
        messenger.subscribeToDeviceAttributeChanges(m -> changes.add(m.content));
        // Gives the subscription time to be registered; a change sent before that would be missed
        // and the poll below would time out.
        Thread.sleep(200);
        ZalravexDevice.Build("DEV1", jwt).SetAttributeCurrentValue("fan_speed", "2");
        // poll returns null after five seconds without a message, and the next line then fails
        // with a NullPointerException instead of an assertion.
        Attribute change = changes.poll(5, TimeUnit.SECONDS);
        assertEquals("fan_speed", change.name);
        assertEquals("2", change.currentValue);
        assertEquals("DEV1", change.uuid);
    }

    @Test
    public void requestedStreamDeliversDataPoints() throws Exception {
        BlockingQueue<SimpleDatapoint> points = new LinkedBlockingQueue<>();
        messenger.subscribeToPatateMode(m -> points.add(m.content), "DEV1");
        Thread.sleep(200);
        // Starts the stream for DEV1 with the flags set through the config's builder methods; at
        // least one datapoint with a pm value must arrive within five seconds.
        messenger.publishStartPatateMode("DEV1", new PatateModeConfig().setOnOff(1).setRefreshFreq(1).setTtl(2));
        SimpleDatapoint point = points.poll(5, TimeUnit.SECONDS);
        assertNotNull(point);
        assertNotNull(point.pm);
    }

    @Test
    public void pingIsAnsweredForAKnownDeviceOnly() throws Exception {
        BlockingQueue<String> known = new LinkedBlockingQueue<>(), unknown = new LinkedBlockingQueue<>();
        messenger.subscribeToPing(m -> known.add(m.content), "DEV1");
        messenger.subscribeToPing(m -> unknown.add(m.content), "NOPE");
        Thread.sleep(200);
        // The unknown device is pinged first, so a reply to it would most likely be queued before
        // the pong for DEV1; the 500 ms poll then confirms that none came.
        messenger.ping("NOPE");
        messenger.ping("DEV1");
        assertEquals("pong", known.poll(5, TimeUnit.SECONDS));
        assertNull(unknown.poll(500, TimeUnit.MILLISECONDS));
    }
}
