/*
 * Resolves the API domain the network layer should use by calling an init endpoint, with
 * fallbacks, and caches the answer as a future. getDomain hands out one shared future per
 * server-override setting. The first caller starts fetchDomain, which tries the primary domain
 * and, on a retryable error, races the two fallback domains. A successful InitResponse is stored
 * statically and pushed into YMKNetworkAPI, preferences and the upgrade dialog, and its domain
 * then completes the future. A failed future is cleared through a posted Runnable, so a later
 * getDomain call fetches again.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager;

import android.text.TextUtils;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FileDownloadCallback;
import com.pf.common.futures.FutureHelper;
import com.pf.common.helper.ViewHelper;
import com.pf.common.network.DomainHandler;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.DirectoryHelper;
import com.pf.common.utility.StoragePathUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.InitResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.setting.StoreProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.UpgradeNoticeDialog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AppIdentity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationLogger;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Callable;

public final class YMKInitDomainHandler implements DomainHandler
{
    /**
     * Thrown only to trigger one retry of the init call against the test-server domain; retryWhen
     * in request consumes it.
     */
    private static final class ForceSwitchTestServerException extends RuntimeException
    {

    }

    /**
     * @brief Primary init domain and the two fallback domains.
     */
    private static final class DomainSet
    {
        private final String apiDomain;
        private final String fallbackDomain1;
        private final String fallbackDomain2;

        private DomainSet(final String apiDomain, final String fallbackDomain1, final String fallbackDomain2)
        {
            this.apiDomain = ViewHelper.requireNonNull(apiDomain);
            this.fallbackDomain1 = ViewHelper.requireNonNull(fallbackDomain1);
            this.fallbackDomain2 = ViewHelper.requireNonNull(fallbackDomain2);
        }
    }

    /**
     * One init attempt against a domain; switched and overrideDomain are mutable and shared by
     * every resubscription of the Single that request builds.
     */
    private static final class DomainRequest
    {
        private final String domain;
        private boolean switched;

        private String overrideDomain;

        private DomainRequest(final String domain)
        {
            this.domain = ViewHelper.requireNonNull(domain);
        }

        private String currentDomain()
        {
            // Before a switch, or when the test domain came back null, requests go to the
            // constructed domain.
            return (switched && overrideDomain != null) ? overrideDomain : domain;
        }

//      init API 호출 시도
        Single<InitResponse> request(final NetworkTaskManager.RequestManager requestManager)
        {
            // defer re-reads currentDomain on every subscription, which lets the retry below reach
            // the override domain.
            return Single.defer(() -> {
                            ConsultationLogger.logDebug(TAG, "call init api with domain " + currentDomain());
                            return requestManager.execute(RequestBuilderHelper.getDomainInfo(currentDomain()).build());
                    })
                    .observeOn(Schedulers.trampoline())
                    .map(response -> {
                        // A non-OK status becomes StatusErrorException, which retryWhen passes on
                        // as an error, so the request fails without a retry.
                        if (response.getStatus() != YMKNetworkAPI.ResponseStatus.OK)
                        {
                            throw new YMKNetworkAPI.StatusErrorException();
                        }
                        return response;
                    })
                    // test server 체크
                    .map(response -> {
                        // On a test server the first successful answer is discarded: its test
                        // domain is saved and the exception forces a resubscription. Once switched
                        // is set this check passes, so there is at most one switch per
                        // DomainRequest.
                        if (YMKNetworkAPI.isTestServer() && !switched)
                        {
                            overrideDomain = response.getTestDomain();
                            // throw exception here
                            throw new ForceSwitchTestServerException();
                        }
                        return response;
                    })
                    .retryWhen(errorStream -> errorStream.flatMap(error -> {
                                if (error instanceof ForceSwitchTestServerException)
                                {
                                    switched = true;
                                    return Flowable.just(0); // return value to retry
                                }
                                return Flowable.error(error); // not handled exception stop retrying
                            }
                    ));
        }
    }

    private static final String TAG = "InitDomain";

    /**
     * Last successful init answer, shared by all instances; it is written under lock in
     * storeInitResult, read without locking by getInitResponse, and null until the first success.
     */
    private static volatile InitResponse initResponse = null;

    /**
     * Static, so every handler instance and the static helpers synchronize on the same monitor.
     */
    private static final Object lock = new Object();

    public static InitResponse getInitResponse()
    {
        return initResponse;
    }

    /**
     * Per instance but guarded by the static lock; null before the first call and after a failure
     * reset.
     */
    private volatile ListenableFuture<String> domainFuture = null;

    /** The server setting the current domain future was fetched from. */
    private volatile String fetchedFor = null;

    @Override
    public ListenableFuture<String> getDomain(NetworkTaskManager.RequestManager requestManager)
    {
        // An init answer from another server (the setting changed since) is fetched again from the new one.
        ListenableFuture<String> domain = TextUtils.equals(fetchedFor, YMKNetworkAPI.getServerOverride()) ? domainFuture : null;
        // The fast path reads both volatile fields without locking; the check is repeated inside
        // the lock so that concurrent callers start only one fetch.
        if (domain == null)
        {
            synchronized (lock)
            {
                if (domainFuture == null || !TextUtils.equals(fetchedFor, YMKNetworkAPI.getServerOverride()))
                {
                    // The override is recorded as fetchedFor so that a later change of the setting
                    // makes the fast-path comparison fail and triggers a new fetch.
                    final String server = YMKNetworkAPI.getServerOverride();
                    domainFuture = fetchDomain(requestManager, defaultDomains());
                    fetchedFor = server;

                    FutureHelper.addCallback(domainFuture, new FileDownloadCallback<String>()
                            {
                                @Override
                                public void onSuccess(final String result)
                                {
                                    onDomain(result);
                                }

                                public void onDomain(final String domain)
                                {
                                }

                                @Override
                                public void onFailure(final Throwable error)
                                {
                                    // On failure the future is set to null through a Runnable
                                    // posted via Globals.post, so the next getDomain call starts a
                                    // new fetch instead of returning the failed future.
                                    Globals.post(resetDomainFuture());
                                }

                                private Runnable resetDomainFuture()
                                {
                                    return new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            synchronized (lock)
                                            {
                                                domainFuture = null;
                                            }
                                        }
                                    };
                                }
                            },
                            CallingThread.ANY);
                }
                // Read inside the lock so that the returned value is the future left after the
                // check.
                domain = domainFuture;
            }
        }
        return domain;
    }

    private static DomainSet defaultDomains()
    {
        // The one server setting (YMKNetworkAPI.SERVER_PROPERTY) replaces every built-in domain.
        final String server = YMKNetworkAPI.getServerOverride();
        // A non-null override is used as the primary and both fallbacks, so every attempt hits
        // that one server.
        if (server != null)
        {
            return new DomainSet(server, server, server);
        }
        // Any one of three signals selects the China set: a China store build, a storage path
        // equal to the China language code, or a country code of CN in any letter case.
        final boolean isCN = StoreProvider.CURRENT.isChina() ||
                TextUtils.equals(StoragePathUtils.getStoragePath(), DirectoryHelper.getLanguageCode(Locale.CHINA)) ||
                "CN".equalsIgnoreCase(AppIdentity.getCountryCode());

        // The two sets swap the primary and the first fallback; the second fallback is the same in
        // both.
        if (isCN)
        {
            return new DomainSet("https://app-api.api-host-cn.example", "https://app-api-01.api-host.example", "https://app-api-02.api-host.example");
        }
        return new DomainSet("https://app-api-01.api-host.example", "https://app-api.api-host-cn.example", "https://app-api-02.api-host.example");
    }

    private static ListenableFuture<String> fetchDomain(final NetworkTaskManager.RequestManager requestManager, final DomainSet domainSet)
    {
        final SettableFuture<String> domainFuture = SettableFuture.create();

        // defer builds the primary request only at subscription, and the trampoline scheduler
        // subscribes on the calling thread. Any error from the primary request goes to
        // fallbackOnError, whose result decides whether the future gets a domain or the exception.
        Single.defer(() -> requestInit(domainSet, requestManager))
                .subscribeOn(Schedulers.trampoline())
                .onErrorResumeNext(error -> fallbackOnError(requestManager, domainSet, error))
                .subscribe(
                        response -> storeInitResult(domainFuture, response),
                        domainFuture::setException
                );

        return domainFuture;
    }

    private static SingleSource<InitResponse> requestInit(final DomainSet domainSet, final NetworkTaskManager.RequestManager requestManager)
            throws Exception
    {
        DomainRequest initDomainRequest = new DomainRequest(domainSet.apiDomain);
        return initDomainRequest.request(requestManager);
    }

    private static SingleSource<InitResponse> fallbackOnError(final NetworkTaskManager.RequestManager requestManager, final DomainSet domainSet, final Throwable error)
            throws Exception
    {
        // Only NoConnectionException is unrecoverable; with no connection the fallbacks are
        // skipped and the error fails the future.
        if (!isRetryable(error))
        {
            ConsultationLogger.logWarning(TAG, "init domain failed", error);
            // unrecoverable error
            return Single.error(error);
        }

        // Both fallbacks are requested at once. The first success decides the result. The fetch
        // fails only when both fallbacks fail.
        return Flowable.mergeDelayError(Arrays.asList(initFromDomain(requestManager, domainSet.fallbackDomain1).toFlowable(), initFromDomain(requestManager, domainSet.fallbackDomain2).toFlowable()))
                .firstOrError();
    }

    private static void storeInitResult(final SettableFuture<String> domainFuture, final InitResponse initResponse) throws Exception
    {
        // The static answer and its derived settings are written together under lock. The future
        // is completed after the lock is released, so its listeners find the settings already
        // applied.
        synchronized (lock)
        {
            YMKInitDomainHandler.initResponse = initResponse;
            applyInitSettings(initResponse);
        }

        domainFuture.set(initResponse.getDomain());
    }

    private static Single<InitResponse> initFromDomain(final NetworkTaskManager.RequestManager requestHelper, final String fallbackDomain1)
    {
        // Deferred so that no DomainRequest is built until mergeDelayError subscribes to this
        // fallback.
        return Single.defer(new Callable<SingleSource<InitResponse>>()
        {
            @Override
            public SingleSource<InitResponse> call() throws Exception
            {
                return new DomainRequest(fallbackDomain1).request(requestHelper);
            }
        });
    }

    private static boolean isRetryable(final Throwable error)
    {
        // Every other error, including a non-OK status, counts as retryable.
        if (error instanceof YMKNetworkAPI.NoConnectionException)
        {
            return false;
        }
        return true;
    }

    private static void applyInitSettings(final InitResponse initResponse)
    {
        // The network API is updated first, then the preferences, then the global switch and
        // upgrade info; all of this runs under lock from storeInitResult.
        YMKNetworkAPI.setInitResponse(initResponse);
        QuickLaunchPreferenceHelper.saveInitSetting(initResponse.getInitSetting());
        QuickLaunchPreferenceHelper.saveInitOption(initResponse.getInitOption());
        QuickLaunchPreferenceHelper.setLatestVersion(initResponse.getAppVersion());

        // True only for a switch value of "on" in any letter case; null or any other value turns
        // it off.
        Globals.switchEnabled = ("on".equalsIgnoreCase(initResponse.getSwitchValue()));
        UpgradeNoticeDialog.setUpgradeInfo(initResponse.getUpgradeNotice());
    }
}
