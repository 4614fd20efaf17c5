// Stands in for the Facebook SDK's ShareContent (the Facebook SDK is not on the class path): what
// a ShareDialog shares.
package com.facebook.share.model;

public abstract class ShareContent {
}
