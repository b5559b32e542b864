// Stand-in: the RxJava 1.1 name of Completable.Transformer, which rxlifecycle 0.6.1 (built against
// RxJava 1.1) still refers to; RxJava 1.3.8 renamed it. Same binary name, nothing added.
package rx;

public interface Completable$CompletableTransformer extends Completable.Transformer {}
