// Declares the framework Bundle to Debian's aidl.
package android.os;
parcelable Bundle;
