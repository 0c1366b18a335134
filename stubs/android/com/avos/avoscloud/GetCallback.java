// Stand-in for the LeanCloud SDK's GetCallback: the result of a fetch, on the main thread.
package com.avos.avoscloud;

public abstract class GetCallback<T extends AVObject> {
    public abstract void done(T object, AVException e);
}
