// Stand-in for the voice assistant's SDK (the assistant is a host app that is not part of this
// project): parameter-filling data; the app reads nothing from it.
package com.samsung.android.sdk.bixby.data;

public class ParamFilling {
}
