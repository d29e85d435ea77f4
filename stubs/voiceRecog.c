/* Stand-in for the phone's native library libvoiceRecog: an empty shared library, so that
   System.loadLibrary("voiceRecog") succeeds under Robolectric. Its natives are never called. */
