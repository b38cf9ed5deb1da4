package com.SELBENIA.Scopecam;

/**
 * Named by a field of NetCameraEActivity that is never assigned; it has no members.
 */
class myListEx {
}
