/*
 * Runs the client library end to end against BackendStandIn. Each test starts from a reset backend
 * and signs up and logs in a fresh user through the library to get a JWT. It then drives Owner,
 * ZalravexDevice or User calls, and checks both what they return and what the backend itself
 * recorded. The tests cover device ownership, attribute writes, datapoint time ranges, and the
 * refusals for a bad token, a wrong password and a repeated sign-up.
 */
package com.quarorix.liblabclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quarorix.client.zalravex.ZalravexDevice;
import com.quarorix.liblabclient.domain.AuthData;
import com.quarorix.liblabclient.domain.DatapointStrip;
import com.quarorix.liblabclient.domain.UserCreate;
import com.quarorix.liblabclient.domain.UserData;
import com.quarorix.liblabclient.exception.UnauthorizedException;
import com.quarorix.liblabclient.exception.core.ExceptionLab;
import com.zalravex.blueairandroid.AppTestRunner;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.backend.BackendStandIn;

/** The client library against the backend stand-in. */
@RunWith(AppTestRunner.class)
public class LibraryStandInTest {

    static final String EMAIL = "ann@mail.example", PASSWORD = "secret1";

    BackendStandIn backend;

    @Before
    public void setUp() {
        backend = BackendStandIn.start();
        // The reset lets the fixed EMAIL be signed up again in every test; otherwise
        // signUpAndLogIn would hit the taken-address refusal (409) that the last test expects.
        backend.reset();
    }

    /** Signs a new user up and logs in; returns the token. */
    static String signUpAndLogIn() {
        // The returned JWT is what the Owner and ZalravexDevice builders take in the tests, so the
        // user is logged in before any of those calls.
        User user = User.Build(EMAIL, new AuthData(EMAIL, PASSWORD));
        UserCreate create = new UserCreate();
        create.role = "ROLE_USER_ZALRAVEX";
        create.password = PASSWORD;
        // A created account comes back with a positive id; Login then returns true for the same
        // credentials.
        UserData created = user.Create(create, "en");
        assertTrue(created.id > 0);
        assertTrue(user.Login());
        return user.getJwt();
    }

    @Test
    public void signUpLogInAddDeviceAndListIt() {
        String jwt = signUpAndLogIn();
        // The device must exist in the backend before Add can claim it for the owner.
        backend.addDevice("DEV1", "00:11:22:33:44:55", "sense", "Sense+", "Living room");
        Owner owner = Owner.Build(EMAIL, jwt);
        owner.Add("DEV1");
        assertEquals("DEV1", owner.GetDevice().get(0).uuid);
        // Checks the backend side as well, so a client that only cached the device locally would
        // fail here.
        assertEquals(EMAIL, backend.ownerOf("DEV1"));
    }

    @Test
    public void attributeIsSetAndReadBack() {
        String jwt = signUpAndLogIn();
        backend.addDevice("DEV1", "00:11:22:33:44:55", "sense", "Sense+", "Living room");
        ZalravexDevice device = ZalravexDevice.Build("DEV1", jwt);
        device.SetAttributeCurrentValue("fan_speed", "3");
        assertEquals("3", device.GetAttribute("fan_speed").currentValue);
    }

    @Test
    public void dataPointsCoverTheAskedRange() {
        String jwt = signUpAndLogIn();
        backend.addDevice("DEV1", "00:11:22:33:44:55", "aware", "Aware", "Bedroom");
        // One hour of seconds with a 300-second step; every returned row must have its time inside
        // the closed range [start, end].
        long end = System.currentTimeMillis() / 1000, start = end - 3600;
        DatapointStrip strip = ZalravexDevice.Build("DEV1", jwt).GetDatapoint(start, end, 300);
        // Rows are positional lists in the same order as sensors, so the time column is found by
        // its index there.
        int time = strip.sensors.indexOf("time");
        assertTrue(strip.sensors.contains("pm"));
        assertFalse(strip.datapoints.isEmpty());
        for (List<Number> row : strip.datapoints) {
            long t = row.get(time).longValue();
            assertTrue(t >= start && t <= end);
        }
    }

    @Test
    public void badTokenEndsInUnauthorized() {
        signUpAndLogIn();
        try {
            // The token is not one the backend issued, so GetDevice must throw before fail() is
            // reached.
            Owner.Build(EMAIL, "not-a-token").GetDevice();
            fail();
        } catch (UnauthorizedException expected) {
            assertEquals(401, expected.httpStatus);
        }
    }

    @Test
    public void wrongPasswordAndTakenEmailAreRefused() {
        signUpAndLogIn();
        try {
            User.Build(EMAIL, new AuthData(EMAIL, "wrong")).Login();
            fail();
        } catch (UnauthorizedException expected) {
        }
        // The second create has no role set; the refusal is expected because the address is
        // already taken, and it carries status 409.
        UserCreate again = new UserCreate();
        again.password = PASSWORD;
        try {
            User.Build(EMAIL, new AuthData(EMAIL, PASSWORD)).Create(again, "en");
            fail();
        } catch (ExceptionLab expected) {
            assertEquals(409, expected.httpStatus);
        }
    }
}
