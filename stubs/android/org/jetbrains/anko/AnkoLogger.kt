// Stand-in for Anko's AnkoLogger (org.jetbrains.anko): the marker interface the app implements;
// the app calls none of Anko's logging functions.
package org.jetbrains.anko

interface AnkoLogger
