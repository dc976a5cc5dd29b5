/*
 * Calls remote account services with HTTP GET. Each call appends URL-encoded query parameters to
 * an environment base URL, and request sends it through HttpAPI.RequestTask, which hands back the
 * XML reply as a string map read by keys such as Response.Status. The token and ticket calls check
 * that map and answer through success or error callbacks. refresh first gets a services ticket,
 * then runs the token, policy and game-ticket steps, which fill one shared map until a new user
 * can be built. refreshUser runs refresh so that callers arriving meanwhile wait on the same run
 * through a queue guarded by a lock.
 */
package allaza;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import allaza.utilities.HttpAPI;
import allaza.utilities.Log;

public class SocialClubAPI
{
    private static final Log log = new Log( "SocialClubAPI" , true , true , true );
    /**
     * Generic message for every rejected reply below, so a caller cannot tell which field was
     * missing; it is looked up once, when the class loads, with an English default.
     */
    private static final String requestError = Lang.get( "SCAPI_REQUEST_ERROR" , "Could not complete request, try again later" );
    /**
     * Monitor guarding refreshResultQueue in both refreshUser and takeRefreshResultQueue.
     */
    private static Object refreshResultLock = new Object();
    /**
     * Null while no refresh runs; otherwise it holds the callbacks waiting for the running
     * refresh, and the first of them is the caller that started it.
     */
    private static ArrayList< RefreshedUserCallback > refreshResultQueue;

    /**
     * Collector that the refresh steps write their results into; its implementation decides when
     * enough keys have arrived.
     */
    private interface ValueSink
    {
        void put( String key , Object value );
    }

    /**
     * Receives the services ticket and its account fields, whether fresh or stored, and starts the
     * remaining refresh steps with them.
     */
    private interface TicketReceiver
    {
        void onTicket( String ticket, String rockstarId, String email, Date expires, Date refreshed );
    }

    /**
     * Called by allPoliciesAccepted once per accepted or latest policy version, with -1 standing
     * for a missing or failed value.
     */
    private interface VersionListener
    {
        void setVersion( String policy , int version );
    }

    /**
     * Requests a new auth token for a services ticket, asking for a 43200-minute lifetime with the
     * remember-me flags set. ticket and rememberedMachineToken must be non-null, because
     * URLEncoder.encode throws NullPointerException on null. ok receives the token only when the
     * reply holds Response@ScAuthToken and Response.Status is exactly "1". Any other reply,
     * including status "0" or a missing status, goes to error with code invalid.
     */
    private static void createScAuthToken2( String ticket, String rememberedMachineToken,
                                            final HttpAPI.SuccessCallback<String> ok,
                                            final HttpAPI.ErrorCallback error )
    {
        StringBuilder builder = new StringBuilder();
        builder.append( Rockstar.getEnvironment().allaZaLauncherGameServicesBase );
        builder.append( "/socialclub.asmx/CreateScAuthToken2" );
        try
        {
            final int expiresInMinutes = 43200;                 // 30 days
            builder.append( "?ticket=" );
            builder.append( URLEncoder.encode( ticket, StandardCharsets.UTF_8.toString() ) );
            // The two names are joined with a comma, which URLEncoder sends as Game%2CSc.
            String audience = "Game" + "," + "Sc";
            builder.append( "&audience=" );
            builder.append( URLEncoder.encode( audience, StandardCharsets.UTF_8.toString() ) );
            builder.append( "&ttlminutes=" );
            builder.append( URLEncoder.encode( String.valueOf( expiresInMinutes ), StandardCharsets.UTF_8.toString() ) );
            builder.append( "&rememberedMachineToken=" );
            builder.append( URLEncoder.encode( rememberedMachineToken, StandardCharsets.UTF_8.toString() ) );
            builder.append( "&rememberMe=" );
            builder.append( URLEncoder.encode( "true", StandardCharsets.UTF_8.toString() ) );
            builder.append( "&keepMeSignedIn=" );
            builder.append( URLEncoder.encode( "true", StandardCharsets.UTF_8.toString() ) );
            builder.append( "&userData=" );
        }
        catch ( UnsupportedEncodingException e )
        {
            // UTF-8 is a charset every Java platform supports, so this branch cannot run in
            // practice; it only satisfies the checked exception that this encode overload
            // declares.
            log.error( e.toString() );
        }
        final String url = builder.toString();

        HashMap< String , String > headers = new HashMap<>();
        request( "GET", url, 30, headers, new HttpAPI.SuccessCallback< HashMap< String , String > >()
        {
            @Override
            public void success( HashMap< String , String > data )
            {
                String scAuthToken = data.get( "Response@ScAuthToken" );
                if ( scAuthToken == null )
                {
                    error.error( new HttpAPI.Error( "invalid" , requestError , "" ) );
                    return;
                }

                String status = data.get( "Response.Status" );
                // A null status and any value other than "1" are rejected alike; for example "0"
                // and "01" both reach error.
                if ( status == null || ! "1".equals( status ) )
                {
                    error.error( new HttpAPI.Error( "invalid" , requestError , "" ) );
                    return;
                }

                ok.success( scAuthToken );
            }
        }, error );
    }

    /**
     * Receives the ticket, account id and email taken from a validated ticket reply.
     */
    public interface CreateTicketScAuthToken2Success
    {
        void onSuccess( String ticket , String rockstarId , String email );
    }

    /**
     * Exchanges an auth token for a services ticket at the given base and sends the machine
     * fingerprint in the SCS-MFAMachineFingerPrint header. refresh passes the launcher base and
     * exchangeMobileLauncherTicketForTitleTicket passes the title base, so this one method serves
     * both. The reply must carry a ticket, an account id, an email and status "1", checked in that
     * order, and the first missing one ends in an invalid error. ok may be null, in which case a
     * valid reply is dropped; error must not be null.
     */
    private static void createTicketScAuthToken2( String rockstarGameServicesBase,
                                                  String scAuthToken,
                                                  String rememberedMachineToken,
                                                  String fingerprint,
                                                  final CreateTicketScAuthToken2Success ok,
                                                  final HttpAPI.ErrorCallback error )
    {
        StringBuilder builder = new StringBuilder();
        builder.append( rockstarGameServicesBase );
        builder.append( "/auth.asmx/CreateTicketScAuthToken2" );
        try
        {
            builder.append( "?platformName=" );
            builder.append( URLEncoder.encode( "android", StandardCharsets.UTF_8.toString() ) );
            builder.append( "&scAuthToken=" );
            builder.append( URLEncoder.encode( scAuthToken, StandardCharsets.UTF_8.toString() ) );
            builder.append( "&rememberedMachineToken=" );
            builder.append( URLEncoder.encode( rememberedMachineToken, StandardCharsets.UTF_8.toString() ) );
        }
        catch ( UnsupportedEncodingException e )
        {
            log.error( e.toString() );
        }
        final String url = builder.toString();

        HashMap< String , String > headers = new HashMap<>();
        headers.put( "SCS-MFAMachineFingerPrint" , fingerprint );
        request( "GET", url, 30, headers, new HttpAPI.SuccessCallback< HashMap< String , String > >()
        {
            @Override
            public void success( HashMap< String , String > data )
            {
                String gameServicesTicket = data.get( "Response.Ticket" );
                if ( gameServicesTicket == null )
                {
                    error.error( new HttpAPI.Error( "invalid" , requestError , "" ) );
                    return;
                }

                String rockstarId = data.get( "Response.RockstarAccount.RockstarId" );
                if ( rockstarId == null )
                {
                    error.error( new HttpAPI.Error( "invalid" , requestError , "" ) );
                    return;
                }

                String email = data.get( "Response.RockstarAccount.Email" );
                if ( email == null )
                {
                    error.error( new HttpAPI.Error( "invalid" , requestError , "" ) );
                    return;
                }

                String status = data.get( "Response.Status" );
                if ( status == null || ! "1".equals( status ) )
                {
                    error.error( new HttpAPI.Error( "invalid" , requestError , "" ) );
                    return;
                }

                if ( ok != null )
                {
                    ok.onSuccess( gameServicesTicket , rockstarId , email );
                }
            }
        }, error );
    }

    /**
     * Gets a title-specific ticket using the stored auth token, remembered machine token and
     * fingerprint of user. With a null or empty title base no request is sent, and error receives
     * code no-gameservices before this method returns.
     */
    public static void exchangeMobileLauncherTicketForTitleTicket(
            RockstarUser user,
            CreateTicketScAuthToken2Success ok,
            HttpAPI.ErrorCallback error )
    {
        String rockstarTitleGameServicesBase = Rockstar.getEnvironment().rockstarTitleGameServicesBase;
        if ( rockstarTitleGameServicesBase != null && !rockstarTitleGameServicesBase.isEmpty() )
        {
            createTicketScAuthToken2(
                rockstarTitleGameServicesBase,
                user.scAuthToken,
                user.rememberedMachineToken,
                user.fingerprint,
                ok,
                error );
        }
        else
        {
            error.error( new HttpAPI.Error( "no-gameservices" , "no gameservices deployed for title" , "" ) );
        }
    }

    private static void getSubscriptionState(
            String scServicesTicket,
            HttpAPI.SuccessCallback<RockstarUser.SUBSCRIPTION_STATE> success,
            HttpAPI.ErrorCallback error )
    {
        GCState.ToolOverrides overrides = GCState.overrides();
        if ( overrides != null )
        {
            // Each of the four override values maps one-to-one onto a subscription state and
            // returns early.
            switch ( overrides.getSubscriptionResponse )
            {
                case ACTIVE:
                    success.success( RockstarUser.SUBSCRIPTION_STATE.ACTIVE );
                    return;
                case INACTIVE:
                    success.success( RockstarUser.SUBSCRIPTION_STATE.INACTIVE );
                    return;
                case PREVIOUSLY_ACTIVE:
                    success.success( RockstarUser.SUBSCRIPTION_STATE.PREVIOUSLY_ACTIVE );
                    return;
                case UNKNOWN_REQUIRES_AUTH_TOKEN:
                    success.success( RockstarUser.SUBSCRIPTION_STATE.UNKNOWN_REQUIRES_AUTH_TOKEN );
                    return;
            }
        }
        error.error( new HttpAPI.Error(
                "not-implemented",
                "the getsubscriptions api call is currently not implemented",
                "" ) );
    }

    /**
     * Asks which version of one policy tag the account has accepted; success receives the raw
     * reply map unchanged, and allPoliciesAccepted reads Response.Version from it.
     */
    private static void legalPoliciesGetAcceptedVersion( String rockstarGameServicesTicket,
                                                         String policyTag,
                                                         final HttpAPI.SuccessCallback<HashMap<String,String>> success,
                                                         final HttpAPI.ErrorCallback error )
    {
        StringBuilder builder = new StringBuilder();
        builder.append( Rockstar.getEnvironment().allaZaLauncherGameServicesBase );
        builder.append( "/legalpolicies.asmx/GetAcceptedVersion" );
        try
        {
            builder.append( "?ticket=" );
            builder.append( URLEncoder.encode( rockstarGameServicesTicket , StandardCharsets.UTF_8.toString() ) );
            builder.append( "&policyTag=" );
            builder.append( URLEncoder.encode( policyTag , StandardCharsets.UTF_8.toString() ) );
        }
        catch ( UnsupportedEncodingException e )
        {
            log.error( e.toString() );
        }
        String url = builder.toString();

        HashMap< String , String > headers = new HashMap<>();
        request( "GET", url, 30, headers, success, error );
    }

    /**
     * Fetches the latest policy versions file from the cloud base; allPoliciesAccepted reads
     * version.eula.en, version.tos.en and version.pp.en from the reply.
     */
    private static void legalPoliciesVersions( String rockstarGameServicesTicket,
                                               final HttpAPI.SuccessCallback<HashMap<String,String>> success,
                                               final HttpAPI.ErrorCallback error )
    {
        StringBuilder builder = new StringBuilder();
        builder.append( Rockstar.getEnvironment().rockstarCloudServicesBase );
        builder.append( "/titles/mobile/android/legal/version/version_num.xml" );
        try
        {
            builder.append( "?ticket=" );
            builder.append( URLEncoder.encode( rockstarGameServicesTicket , StandardCharsets.UTF_8.toString() ) );
        }
        catch ( UnsupportedEncodingException e )
        {
            log.error( e.toString() );
        }
        String url = builder.toString();

        HashMap< String , String > headers = new HashMap<>();
        request( "GET" , url , 30 , headers , success , error );
    }

    /**
     * Reports through success whether the accepted eula, tos and pp versions are each at least the
     * latest ones. Tool overrides can force the answer. Otherwise four requests run, three
     * accepted-version lookups and one latest-versions fetch, and they may answer in any order.
     * There is no error callback: a failure or a missing field becomes -1 and still counts toward
     * the six values that trigger the answer.
     */
    private static void allPoliciesAccepted( String scServicesTicket, final HttpAPI.SuccessCallback<Boolean> success )
    {
        GCState.ToolOverrides overrides = GCState.overrides();
        if ( overrides != null )
        {
            // Only ALL_ACCEPTED and UPDATED_TERMS short-circuit; any other override value falls
            // through to the network checks.
            switch ( overrides.acceptedTermsResponse )
            {
                case ALL_ACCEPTED:
                    success.success( true );
                    return;
                case UPDATED_TERMS:
                    success.success( false );
                    return;
            }
        }

        // Holds six keys in all: eula, tos and pp for the accepted versions, and version.eula,
        // version.tos and version.pp for the latest ones, kept apart by the version. prefix.
        final HashMap<String, Integer> versions = new HashMap<>();

        final VersionListener allVersions = new VersionListener()
        {
            @Override
            public void setVersion( String policy , int version )
            {
                versions.put( policy , version );
                // With each reply setting its keys once, the map reaches six entries exactly once
                // and success fires once. For example, accepted eula 3, tos 2 and pp 1 against
                // latest 3, 3 and 1 gives false, because 2 < 3. A failed accepted lookup (-1)
                // against a latest version of 2 gives false, while -1 against -1 gives true.
                if ( versions.size() == 6 )
                {
                    int latestEula = versions.get( "version.eula" );
                    int latestTos = versions.get( "version.tos" );
                    int latestPp = versions.get( "version.pp" );

                    int acceptedEula = versions.get( "eula" );
                    int acceptedTos = versions.get( "tos" );
                    int acceptedPp = versions.get( "pp" );

                    success.success(
                        acceptedEula >= latestEula
                     && acceptedPp >= latestPp
                     && acceptedTos >= latestTos
                    );
                }
            }
        };

        legalPoliciesGetAcceptedVersion(
            scServicesTicket , "eula" ,
            new HttpAPI.SuccessCallback< HashMap< String , String > >()
            {
                @Override
                public void success( HashMap< String , String > data )
                {
                    // don't crash Integer.parseInt(null) if it doesn't exist
                    String value = data.get( "Response.Version" );
                    allVersions.setVersion( "eula" , value == null ? -1 : Integer.parseInt( value ) );
                }
            },
            new HttpAPI.ErrorCallback()
            {
                @Override
                public void error( HttpAPI.Error err )
                {
                    // A failed lookup counts as version -1, which passes only when the matching
                    // latest version is also -1 or lower.
                    allVersions.setVersion( "eula" , -1 );
                }
            }
        );

        legalPoliciesGetAcceptedVersion(
            scServicesTicket , "tos" ,
            new HttpAPI.SuccessCallback< HashMap< String , String > >()
            {
                @Override
                public void success( HashMap< String , String > data )
                {
                    // don't crash Integer.parseInt(null) if it doesn't exist
                    String value = data.get( "Response.Version" );
                    allVersions.setVersion( "tos" , value == null ? -1 : Integer.parseInt( value ) );
                }
            },
            new HttpAPI.ErrorCallback()
            {
                @Override
                public void error( HttpAPI.Error err )
                {
                    allVersions.setVersion( "tos" , -1 );
                }
            }
        );

        legalPoliciesGetAcceptedVersion(
            scServicesTicket , "pp" ,
            new HttpAPI.SuccessCallback< HashMap< String , String > >()
            {
                @Override
                public void success( HashMap< String , String > data )
                {
                    // don't crash Integer.parseInt(null) if it doesn't exist
                    String value = data.get( "Response.Version" );
                    allVersions.setVersion( "pp" , value == null ? -1 : Integer.parseInt( value ) );
                }
            },
            new HttpAPI.ErrorCallback()
            {
                @Override
                public void error( HttpAPI.Error error )
                {
                    allVersions.setVersion( "pp" , -1 );
                }
            }
        );

        legalPoliciesVersions(
            scServicesTicket ,
            new HttpAPI.SuccessCallback< HashMap< String , String > >()
            {
                @Override
                public void success( HashMap< String , String > data )
                {
                    // don't crash Integer.parseInt(null) if it doesn't exist
                    String eulaVersionString = data.get( "version.eula.en" );
                    allVersions.setVersion( "version.eula" , eulaVersionString == null ? -1 : Integer.parseInt( eulaVersionString ) );

                    String tosVersionString = data.get( "version.tos.en" );
                    allVersions.setVersion( "version.tos" , tosVersionString == null ? -1 : Integer.parseInt( tosVersionString ) );

                    String ppVersionString = data.get( "version.pp.en" );
                    allVersions.setVersion( "version.pp" , ppVersionString == null ? -1 : Integer.parseInt( ppVersionString ) );
                }
            },
            new HttpAPI.ErrorCallback()
            {
                @Override
                public void error( HttpAPI.Error error )
                {
                    // A failed fetch sets all three latest versions to -1, so every accepted value
                    // of -1 or more then passes.
                    allVersions.setVersion( "version.eula" , -1 );
                    allVersions.setVersion( "version.tos" , -1 );
                    allVersions.setVersion( "version.pp" , -1 );
                }
            }
        );
    }

    /**
     * Receives the progress text shown while refresh runs.
     */
    public interface StatusCallback
    {
        void onStatus( String status );
    }

    /**
     * Receives the rebuilt user and the title ticket, which is null when no title ticket was
     * fetched.
     */
    public interface RefreshCallback
    {
        void onRefresh ( RockstarUser user , GCState.GameTicket gameTicket );
    }

    /**
     * Parses the URL and starts an HttpAPI.RequestTask that expects an XML reply; success receives
     * that reply as a string map, and failures go to error.
     */
    private static void request( String method,
                                 String urlWithTicket,
                                 int timeoutInSeconds,
                                 HashMap< String, String > headers,
                                 HttpAPI.SuccessCallback< HashMap< String, String > > success,
                                 HttpAPI.ErrorCallback error )
    {
        URL url;
        try
        {
            // A URL that cannot be parsed is reported through error and tracked as an event,
            // without its query, which holds the ticket. No request is made.
            url = new URL( urlWithTicket );
        }
        catch( java.net.MalformedURLException e )
        {
            // The regex escapes the question mark, and index 0 keeps the text before the first
            // one; for example a/b?ticket=t becomes a/b.
            String urlWithoutQuery = urlWithTicket.split( "\\?" )[ 0 ];
            error.error( new HttpAPI.Error( "bad-url" , "could not parse the url." , urlWithoutQuery ) );
            Rockstar.events().track( "Error Viewed" , "Error" , "bad url : " + urlWithoutQuery );
            return;
        }
        HttpAPI.RequestTask requestTask = new HttpAPI.RequestTask();
        requestTask.url = url;
        // A null headers map is replaced by an empty one, so the task is never given null headers.
        if ( headers == null )
        {
            headers = new HashMap<>();
        }
        requestTask.method = method;
        requestTask.timeoutInSeconds = timeoutInSeconds;
        requestTask.successCallback = success;
        requestTask.errorCallback = error;
        requestTask.xmlResponse = true;
        requestTask.headers = headers;
        requestTask.execute();
    }

    /**
     * Rebuilds the user in two stages. First the services ticket is either fetched from the
     * launcher base with the stored auth token or taken from user, and receiver then starts the
     * dependent steps with it. Those steps may answer in any order. results builds the new user
     * once all five required keys are present, and fail forwards only the first error.
     */
    public static void refresh(
            final RockstarUser user,
            boolean refreshScServicesTicket,
            final boolean refreshScAuthTokens,
            final boolean refreshAllPolicies,
            final boolean refreshSubscriptionState,
            final boolean refreshGameTicket,
            final StatusCallback status,
            final RefreshCallback refresh,
            final HttpAPI.ErrorCallback failed
    )
    {
        // a step by step progression of status-text commands to display while refreshing
        final LinkedList< String > statusMessages = new LinkedList<>();
        statusMessages.add( Lang.get( "USER_REFRESH_MSG1" , "loading..." ) );
        statusMessages.add( Lang.get( "USER_REFRESH_MSG2" , "checking data..." ) );
        statusMessages.add( Lang.get( "USER_REFRESH_MSG3" , "inspecting profile..." ) );
        statusMessages.add( Lang.get( "USER_REFRESH_MSG4" , "awaiting response..." ) );
        statusMessages.add( Lang.get( "USER_REFRESH_MSG5" , "checking permissions..." ) );
        statusMessages.add( Lang.get( "USER_REFRESH_MSG1" , "loading..." ) );

        // Invoked once right away, so only the first message reaches status, and it does so before
        // any request starts.
        new Rockstar.Callback()
        {
            @Override
            public void callback()
            {
                if ( !statusMessages.isEmpty() )
                {
                    String statusMessage = statusMessages.pop();
                    status.onStatus( statusMessage );
                }
            }
        }.callback();

        // refresh all the data in the background
        final Date now = new Date();

        // collects the refreshed values; once every required one is present the new user is reported exactly once
        final HashMap< String , Object > values = new HashMap<>();
        final ValueSink results = new ValueSink()
        {
            @Override
            public void put( String key , Object value )
            {
                // The done marker, set either on completion or by fail, turns every later put into
                // a no-op, so a late reply can neither build a second user nor follow a reported
                // failure.
                if ( values.containsKey( "done" ) )
                {
                    return;
                }
                values.put( key , value );
                // Completion is checked on every put and fires on the put that supplies the last
                // of the five required keys. Each step therefore puts its companion values, such
                // as expiry and refreshed dates, email and account id, before its required key;
                // putting them afterwards would build the user with those fields still null.
                if ( values.containsKey( "scAuthToken" )
                  && values.containsKey( "scServicesTicket" )
                  && values.containsKey( "acceptedAllPolicies" )
                  && values.containsKey( "subscriptionState" )
                  && values.containsKey( "gameTicket" ) )
                {
                    // Set before the user is built, so any put made while onRefresh runs is
                    // ignored.
                    values.put( "done" , Boolean.TRUE );
                    // Account fields come from values, while the mobile token, remembered machine
                    // token, fingerprint and access token are carried over from user unchanged.
                    RockstarUser refreshedUser = new RockstarUser(
                        (String) values.get( "scAuthToken" ),
                        (Date) values.get( "scAuthTokenExpires" ),
                        (Date) values.get( "scAuthTokenRefreshed" ),
                        (String) values.get( "scServicesTicket" ),
                        (Date) values.get( "scServicesTicketExpires" ),
                        (Date) values.get( "scServicesTicketRefreshed" ),
                        user.mobileToken,
                        user.mobileTokenRefreshed,
                        (String) values.get( "email" ),
                        (String) values.get( "rockstarId" ),
                        user.rememberedMachineToken,
                        user.fingerprint,
                        (RockstarUser.POLICY_STATE) values.get( "acceptedAllPolicies" ),
                        (Date) values.get( "acceptedAllPoliciesRefreshed" ),
                        (RockstarUser.SUBSCRIPTION_STATE) values.get( "subscriptionState" ),
                        (Date) values.get( "subscriptionStateRefreshed" ),
                        user.scAuthAccessToken );
                    GCState.GameTicket gameTicket = new GCState.GameTicket( refreshedUser.scServicesTicket ,
                                                                            (String) values.get( "gameTicket" ) );
                    // An empty gameTicket, which is put when no title ticket was requested, is
                    // reported as null rather than as a ticket object.
                    refresh.onRefresh( refreshedUser , "".equals( gameTicket.gameTicket ) ? null : gameTicket );
                }
            }
        };

        // reports only the first failure, and nothing after the refresh has completed
        final HttpAPI.ErrorCallback fail = new HttpAPI.ErrorCallback()
        {
            @Override
            public void error( HttpAPI.Error error )
            {
                // The done marker is shared with results: after a failure every later result is
                // dropped, and after completion a late error is not reported.
                if ( !values.containsKey( "done" ) )
                {
                    values.put( "done" , Boolean.TRUE );
                    failed.error( error );
                }
            }
        };

        // Runs once per refresh with the ticket, whether fresh or stored; it puts the ticket group
        // and then starts or copies the other four groups.
        final TicketReceiver receiver = new TicketReceiver()
        {
            @Override
            public void onTicket( String ticket , String rockstarId , String email , Date expires , Date refreshed )
            {
                results.put( "rockstarId" , rockstarId );
                results.put( "email" , email );
                results.put( "scServicesTicketExpires" , expires );
                results.put( "scServicesTicketRefreshed" , refreshed );
                // Put after its expiry date, refreshed date and account fields, because this key
                // is one of the five that can complete the user.
                results.put( "scServicesTicket" , ticket );

                if ( refreshScAuthTokens )
                {
                    // The new token is requested with the ticket just obtained, not the one stored
                    // in user.
                    createScAuthToken2( ticket , user.rememberedMachineToken , new HttpAPI.SuccessCallback< String >()
                    {
                        @Override
                        public void success( String scAuthToken )
                        {
                            Date scAuthTokenExpires = new Date();
                            scAuthTokenExpires.setTime( new Date().getTime() + 3600000L );   // 1 hour
                            results.put( "scAuthTokenExpires" , scAuthTokenExpires );
                            // The refreshed date is the moment refresh started, taken before any
                            // request was sent.
                            results.put( "scAuthTokenRefreshed" , now );
                            results.put( "scAuthToken" , scAuthToken );
                        }
                    } , fail );
                }
                else
                {
                    // Without a token refresh, the stored token and its dates are copied from
                    // user, with the token last so its dates are already present when it counts as
                    // received.
                    results.put( "scAuthTokenExpires" , user.scAuthTokenExpires );
                    results.put( "scAuthTokenRefreshed" , user.scAuthTokenRefreshed );
                    results.put( "scAuthToken" , user.scAuthToken );
                }

                if ( refreshAllPolicies )
                {
                    allPoliciesAccepted( ticket , new HttpAPI.SuccessCallback< Boolean >()
                    {
                        @Override
                        public void success( Boolean accepted )
                        {
                            // Unlike the other refreshed dates, this one is the time the answer
                            // arrived.
                            results.put( "acceptedAllPoliciesRefreshed" , new Date() );
                            // true maps to YES and false maps to NO.
                            results.put( "acceptedAllPolicies" ,
                                         accepted ? RockstarUser.POLICY_STATE.YES : RockstarUser.POLICY_STATE.NO );
                        }
                    } );
                }
                else
                {
                    results.put( "acceptedAllPoliciesRefreshed" , user.acceptedAllPoliciesRefreshed );
                    results.put( "acceptedAllPolicies" , user.acceptedAllPolicies );
                }

                // Only a null title base skips the exchange. An empty base still calls it, and its
                // no-gameservices error then ends the whole refresh through fail. The exchange
                // uses the auth token stored in user, not one created earlier in this run.
                if ( refreshGameTicket && Rockstar.getEnvironment().rockstarTitleGameServicesBase != null )
                {
                    exchangeMobileLauncherTicketForTitleTicket( user , new CreateTicketScAuthToken2Success()
                    {
                        @Override
                        public void onSuccess( String gameTicket , String rockstarId , String email )
                        {
                            results.put( "gameTicket" , gameTicket );
                        }
                    } , fail );
                }
                else
                {
                    // Still put, so the required gameTicket key is present when no exchange runs.
                    results.put( "gameTicket" , "" );
                }

                // The subscription state is copied from user and put last; when every other step
                // was synchronous, this put completes the user before onTicket returns.
                results.put( "subscriptionStateRefreshed" , user.subscriptionStateRefreshed );
                results.put( "subscriptionState" , user.subscriptionState );
            }
        };

        // get a fresh scServices ticket, or continue with the stored one
        if ( refreshScServicesTicket )
        {
            // A fresh ticket comes from the launcher base, using the auth token stored in user.
            createTicketScAuthToken2(
                Rockstar.getEnvironment().allaZaLauncherGameServicesBase,
                user.scAuthToken,
                user.rememberedMachineToken,
                user.fingerprint,
                new CreateTicketScAuthToken2Success()
                {
                    @Override
                    public void onSuccess( String scServicesTicket , String rockstarId , String email )
                    {
                        Date scServicesTicketExpires = new Date();
                        // 4 × 60 × 60 × 1000 = 14,400,000 ms, well within int range, so the int
                        // product does not overflow before it is added to the long time.
                        scServicesTicketExpires.setTime( new Date().getTime() + 1000 * 60 * 60 * 4 );   // 4 hours
                        // now is the start of refresh, so the refreshed date predates the reply.
                        receiver.onTicket( scServicesTicket , rockstarId , email, scServicesTicketExpires , now );
                    }
                } ,
                new HttpAPI.ErrorCallback()
                {
                    @Override
                    public void error( HttpAPI.Error error )
                    {
                        // Routed through fail so that a ticket error sets the done marker like the
                        // error of any other step.
                        fail.error( error );
                    }
                } );
        }
        else
        {
            // With no ticket refresh, the stored ticket and its dates go straight to receiver, so
            // the remaining steps start synchronously within this call.
            receiver.onTicket(
                user.scServicesTicket,
                user.rockstarId,
                user.email,
                user.scServicesTicketExpires,
                user.scServicesTicketRefreshed );
        }
    }

    // this function contains cached logic for refreshing the user, should be called
    // whenever something wants to use it.
    public static void refreshUser( RefreshedUserCallback callback )
    {
        // The whole setup, including the call to refresh, runs under the lock. A completion inside
        // refresh's own call stack, such as an unparsable URL reported at once, takes the queue
        // through takeRefreshResultQueue, which re-enters this same monitor; Java monitors are
        // reentrant, so that does not deadlock.
        synchronized ( refreshResultLock )
        {
            final RockstarUser user = GCState.user();
            if ( user == null )
            {
                // With no stored user, the caller gets null at once and no refresh starts or
                // queues.
                callback.call( null );
                return;
            }

            if ( refreshResultQueue != null )
            {
                // a refresh is already running; wait for its result
                refreshResultQueue.add( callback );
                return;
            }

            // The first caller creates the queue and is also its first waiter, so it is answered
            // together with everyone else.
            refreshResultQueue = new ArrayList<>();
            refreshResultQueue.add( callback );

            Date now = new Date();

            final TimeUnit days = TimeUnit.DAYS;
            final TimeUnit millis = TimeUnit.MILLISECONDS;

            // TimeUnit.convert truncates, so only more than 7 whole days count: 7 days and 23
            // hours gives 7 and no refresh, while 8 days gives 8 and a refresh.
            // acceptedAllPoliciesRefreshed must be non-null, because getTime is called on it.
            boolean refreshAllPolicies = days.convert( now.getTime() - user.acceptedAllPoliciesRefreshed.getTime() , millis ) > 7;
            // Same truncating rule with a limit of 5: an age of 6 whole days or more sets the
            // flag.
            boolean refreshSubscriptionState = days.convert( now.getTime() - user.subscriptionStateRefreshed.getTime() , millis ) > 5;

            // A fresh services ticket and a fresh auth token are always fetched and the title
            // ticket never is; status updates are discarded.
            refresh( user,
                    true,
                    true,
                    refreshAllPolicies,
                    refreshSubscriptionState,
                    false,
                    new StatusCallback()
                    {
                        @Override
                        public void onStatus( String status )
                        {
                        }
                    } ,
                    new RefreshCallback()
                    {
                        @Override
                        public void onRefresh( RockstarUser user , GCState.GameTicket gameTicket )
                        {
                            // The new user is stored before any waiter runs, so a waiter reading
                            // GCState.user() sees it.
                            GCState.setUser( user );
                            // Every caller queued during this refresh gets the same user.
                            for ( RefreshedUserCallback queueCallback : takeRefreshResultQueue() )
                            {
                                queueCallback.call( user );
                            }
                        }
                    } ,
                    new HttpAPI.ErrorCallback()
                    {
                        @Override
                        public void error( HttpAPI.Error error )
                        {
                            // the stored session is no longer valid, so forget the user
                            if ( error.code.equals( "AuthenticationFailed" ) )
                            {
                                GCState.setUser( null );
                            }

                            // On any failure, not only an authentication failure, every waiter
                            // gets null.
                            for ( RefreshedUserCallback queueCallback : takeRefreshResultQueue() )
                            {
                                queueCallback.call( null );
                            }
                        }
                    } );
        }
    }

    // Takes the waiters of the finished refresh and resets the queue to null under the lock, so a
    // call from then on starts a new refresh.
    private static ArrayList< RefreshedUserCallback > takeRefreshResultQueue()
    {
        synchronized ( refreshResultLock )
        {
            // refresh answers at most once, through either onRefresh or error, so each started
            // refresh takes the queue once, while it is still the list that refreshUser created.
            ArrayList< RefreshedUserCallback > queue = refreshResultQueue;
            refreshResultQueue = null;
            return queue;
        }
    }

    /**
     * Receives the refreshed user, or null when there is no stored user or the refresh failed.
     */
    public interface RefreshedUserCallback
    {
        void call( RockstarUser user );
    }
}
