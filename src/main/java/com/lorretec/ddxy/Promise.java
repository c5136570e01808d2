/*
 * Implements a JavaScript-style promise whose bodies and callbacks run as messages posted to one
 * shared Handler. A constructor's IRun body is posted and receives resolve and reject functions,
 * and the first call settles the promise. Settling schedules _OnResult, which drains the queued
 * Then items. Each item runs its matching callback and passes the return value or exception into a
 * child promise, and a promise returned from a callback is adopted. Static helpers build settled,
 * never-settled, all-of and first-of promises.
 */
package com.lorretec.ddxy;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Promise {

    public interface IResFunc {
        void accept(Object res);
    }
    public interface INext {
        Object accept(Object res);
    }
    public interface IRun {
        void run(IResFunc resolve, IResFunc reject);
    }

    /**
     * Created without a Looper argument, so it posts to the looper of the thread that first loads
     * this class, and every body and callback runs on that thread.
     */
    private static Handler s_handler = new Handler();

    private static final String TAG = "Promise";
    private State _state = State.Pending;
    private Object _result;
    private List<NextItem> _thenList;
    /**
     * Cleared by the first resolve or reject, and later calls are ignored, so a promise settles
     * only once.
     */
    private boolean _accept = true;
    /**
     * True while an _OnResult message is posted, so several settles or Then calls made before it
     * runs produce a single dispatch.
     */
    private boolean _waitingOnResult = false;

    private Promise() {

    }

    public Promise(final IRun run) {
        _BeginCoroutine(run);
    }

    /**
     * Posts the body instead of running it in the constructor, so callers can attach Then before
     * it runs. An exception thrown from the body rejects the promise with that exception.
     */
    private void _BeginCoroutine(final IRun run) {
        s_handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    run.run(_OnResolved, _OnRejected);
                } catch (Exception e) {
                    e.printStackTrace();
                    _OnRejected.accept(e);
                }
            }
        });
    }

    private void _End() {
        if (!_waitingOnResult) {
            _waitingOnResult = true;
            s_handler.post(new Runnable() {
                @Override
                public void run() {
                    _waitingOnResult = false;
                    _OnResult();
                }
            });
        }
    }

    private void _OnResult() {
        if (_thenList != null) {
            // Detaches the list before dispatch, so Then calls made from inside callbacks start a
            // new list and schedule their own dispatch.
            List<NextItem> list = _thenList;
            _thenList = null;

            for (NextItem item : list) {
                Promise p = item.promise;
                INext next = _state == State.Resolved ? item.resolve : item.reject;
                if (next != null) {
                    try {
                        // If the callback returns a Promise, the child's resolve adopts it instead
                        // of resolving with the Promise object itself.
                        Object o = next.accept(_result);
                        if (p != null) {
                            p._OnResolved.accept(o);
                        }
                    } catch (Exception e) {
                        if (p != null) {
                            p._OnRejected.accept(e);
                        }
                    }
                } else {
                    // With no handler for this state, the outcome passes unchanged to the child,
                    // so a Catch further down the chain still sees the rejection.
                    if (p != null) {
                        if (_state == State.Resolved) {
                            p._OnResolved.accept(_result);
                        } else {
                            p._OnRejected.accept(_result);
                        }
                    }
                }
            }

            // Reuses the emptied list when no new items were queued during dispatch.
            if (_thenList == null) {
                _thenList = list;
                _thenList.clear();
            }
        } else {
            // A rejection with nothing attached is only logged. Attaching Catch before the posted
            // dispatch runs prevents this log.
            if (_state == State.Rejected) {
                Log.e(TAG, "Uncaught rejected state in promise");
                if (_result instanceof Exception) {
                    ((Exception) _result).printStackTrace();
                } else {
                    Log.e(TAG, _result != null ? _result.toString() : "null");
                }
            }
        }
    }

    /**
     * Detached items have no child promise, so the callback's return value and any exception it
     * throws are dropped. The adopt and combine helpers use this mode.
     */
    private Promise _Then(INext resolve, INext reject, boolean detached) {
        Promise promise = detached ? null : new Promise();

        if (_thenList == null) {
            _thenList = new ArrayList<>();
        }

        NextItem item = new NextItem();
        item.resolve = resolve;
        item.reject = reject;
        item.promise = promise;
        _thenList.add(item);

        // If the promise is already settled, a dispatch is scheduled so that late Then calls still
        // fire, though asynchronously.
        if (_state != State.Pending) {
            _End();
        }

        return promise;
    }

    public Promise Then(INext resolve, INext reject) {
        return _Then(resolve, reject, false);
    }

    public Promise Then(INext resolve) {
        return _Then(resolve, null, false);
    }

    public Promise Catch(INext reject) {
        return Then(null, reject);
    }

    private final IResFunc _OnResolved = new IResFunc() {
        @Override
        public void accept(Object res) {
            if (_accept) {
                _accept = false;
                // Adopts another promise: this one stays pending until that one settles, then
                // takes its state and value.
                if (res instanceof Promise) {
                    ((Promise) res)._Then(new INext() {
                        @Override
                        public Object accept(Object res) {
                            _result = res;
                            _state = State.Resolved;
                            _End();
                            return null;
                        }
                    }, new INext() {
                        @Override
                        public Object accept(Object res) {
                            _result = res;
                            _state = State.Rejected;
                            _End();
                            return null;
                        }
                    }, true);
                } else {
                    _result = res;
                    _state = State.Resolved;
                    _End();
                }
            }
        }
    };

    private final IResFunc _OnRejected = new IResFunc() {
        @Override
        public void accept(Object res) {
            if (_accept) {
                _accept = false;
                _result = res;
                _state = State.Rejected;
                _End();
            }
        }
    };

    public static Promise Resolve(Object o) {
        if(o instanceof Promise) {
            return (Promise)o;
        }
        Promise p = new Promise();
        // Settles directly without calling _End, so dispatch happens only when the first Then is
        // attached.
        p._accept = false;
        p._result = o;
        p._state = State.Resolved;
        return p;
    }

    public static Promise Reject(Object o) {
        Promise p = new Promise();
        p._OnRejected.accept(o);
        return p;
    }

    public static Promise Terminate() {
        // Never settles. When a Then callback returns it, it is adopted, and every later link
        // stays pending.
        return new Promise();
    }

    public static Promise All(Promise[] arr) {
        // Counts down as inputs resolve, and results keep input order: with three inputs, each
        // fills result[index], and the third to resolve settles the whole. The first rejection
        // rejects the whole and later ones are ignored. An empty array starts the count at zero
        // and never resolves.
        final int[] counter = new int[] { arr.length };
        final Object[] result = new Object[arr.length];
        final Promise promise = new Promise();
        for (int i = 0; i < arr.length; ++i) {
            final int index = i;
            arr[i]._Then(new INext(){
                @Override
                public Object accept(Object res) {
                    result[index] = res;
                    --counter[0];
                    if (counter[0] == 0) {
                        promise._OnResolved.accept(result);
                    }
                    return null;
                }
            }, new INext() {
                @Override
                public Object accept(Object res) {
                    promise._OnRejected.accept(res);
                    return null;
                }
            }, true);
        }
        return promise;
    }

    public static Promise Race(Promise[] arr) {
        // Settles with whichever input settles first, and the _accept flag discards the rest.
        final Promise promise = new Promise();
        for (int i = 0; i < arr.length; ++i) {
            arr[i]._Then(new INext(){
                @Override
                public Object accept(Object res) {
                    promise._OnResolved.accept(res);
                    return null;
                }
            }, new INext() {
                @Override
                public Object accept(Object res) {
                    promise._OnRejected.accept(res);
                    return null;
                }
            }, true);
        }
        return promise;
    }

    private enum  State {
        Pending,
        Resolved,
        Rejected
    }

    private static class NextItem {
        public INext resolve;
        public INext reject;
        public Promise promise;
    }
}
