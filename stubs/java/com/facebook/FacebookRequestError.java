// Stand-in for the Facebook SDK 3.x (com.facebook.FacebookRequestError), which no registry serves as a plain jar.
package com.facebook;

public class FacebookRequestError {
}
