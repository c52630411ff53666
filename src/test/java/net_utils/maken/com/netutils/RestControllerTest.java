/*
 * Checks the REST requests that RestController builds from the R.raw.rest resource. Values added
 * to a GET request show up as an encoded query string on its URL, and each lookup returns a
 * request with no values. A POST keeps its values as body parameters, and an unknown name gives
 * null.
 */
package net_utils.maken.com.netutils;

import android.app.Application;

import net_utils.maken.com.netutils.models.RestRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppTestRunner;
import water.maken.emozioni.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class RestControllerTest {

    @Test
    public void requestFromXmlCarriesAddedValuesInItsUrl() {
        Application app = RuntimeEnvironment.getApplication();
        // init must run before any getRestRequest call, because the lookups below read what it
        // loaded from R.raw.rest.
        RestController.init(app, R.raw.rest);

        RestRequest request = RestController.getRestRequest("get_post");
        request.addValue("id_post", "7");
        request.addValue("token", "abc");
        assertTrue(request.getRequestUrl(), request.getRequestUrl().endsWith("/get_post.php?id_post=7&token=abc"));
        request.addValue("token", "a b&c=d"); // sent as one value
        // Adding a key again replaces its value and keeps its place after id_post. The space,
        // ampersand and equals sign are percent-encoded, so the query still splits into two pairs.
        assertTrue(request.getRequestUrl(), request.getRequestUrl().endsWith("/get_post.php?id_post=7&token=a%20b%26c%3Dd"));

        // A lookup starts from empty values, and a POST request sends its values in the body.
        assertTrue(RestController.getRestRequest("get_post").getRequestUrl().endsWith("/get_post.php"));
        RestRequest post = RestController.getRestRequest("report_a_bug");
        post.addValue("msg", "ciao");
        // The URL is built first, as it is before sending, and only then are the body parameters
        // read.
        post.getRequestUrl();
        assertEquals("ciao", post.getPostParameters().get("msg"));

        assertNull(RestController.getRestRequest("no_such_request"));
    }
}
