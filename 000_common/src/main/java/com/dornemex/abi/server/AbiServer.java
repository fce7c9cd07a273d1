/*
 * Builds the whole server in start: settings are copied into system properties, the repository and
 * its tables are made, strategies and initializers are set up and the schedule engine is started;
 * only then are the HTTP contexts opened. Requests to /abi/ go to dispatch, which finds a service
 * class by path, builds a UserContext with signIn, injects the repository, executor and engine,
 * asks the access committee and invokes the named method with the parameter map. Requests under
 * the light-app path go to dispatchLapp, which hands the raw parameters and body to
 * LappDispatcher. Per-request thread-local state is set in dispatch and cleared in its finally
 * block.
 */
package com.dornemex.abi.server;

import com.dornemex.abi.access.AccessContext;
import com.dornemex.abi.access.AccessDeciderCommittee;
import com.dornemex.abi.access.AccessException;
import com.dornemex.abi.access.AccessResult;
import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.datasource.DataSourceCreatorFactory;
import com.dornemex.abi.common.dao.IDBAccessable;
import com.dornemex.abi.common.extension.api.AbstractInitializeService;
import com.dornemex.abi.common.i18n.DefaultI18nContext;
import com.dornemex.abi.common.initialize.DataInitializeManager;
import com.dornemex.abi.common.framework.server.dependency.ServiceFactory;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.systemvar.SystemVarType;
import com.dornemex.abi.datasource.spec.mult.MultiDataThreadLocalUtil;
import com.dornemex.bos.qing.excel.ExcelCustomStrategyStandIn;
import com.dornemex.bos.qing.imexport.QHFStrategyStandIn;
import com.dornemex.bos.qing.integrated.IntegratedHelperStandIn;
import com.dornemex.bos.qing.lapp.LappStrategyStandIn;
import com.dornemex.bos.qing.linkage.LinkageStrategyStandIn;
import com.dornemex.bos.qing.license.LicenceCheckerStandIn;
import com.dornemex.bos.qing.preset.QingPresetStrategyStandIn;
import com.dornemex.bos.qing.schema.SchemaExportStrategyStandIn;
import com.dornemex.abi.preset.domain.PresetManageDomain;
import com.dornemex.abi.lightapp.controller.LappDispatcher;
import com.dornemex.abi.lightapp.response.ResponseResult;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.subject.plugin.FileExtensionPluginManager;
import com.dornemex.abi.service.IExecutable;
import com.dornemex.abi.schedule.IScheduleEngineable;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.reflections.Reflections;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

/**
 * Starts the server: settings into the system properties, the repository and its tables, the
 * strategies, every initializer, and HTTP dispatch of /abi/&lt;name&gt;.do?method=&lt;m&gt; to the
 * registered services.
 */
public class AbiServer {

    /** Sign-in stand-in: the numeric user id of a request comes in this header or parameter. */
    public static final String USER_HEADER = "X-ABI-User-Id";
    /**
     * requestUserId prefers the header, so this parameter is used only when the header is absent.
     */
    public static final String USER_PARAM = "abiUserId";

    /**
     * Assigned in start; getPort needs start to have run first, and stop does nothing before it.
     */
    private HttpServer http;

    /**
     * abi.server.url is printed from the system properties, where start copied it with the real
     * port filled in.
     */
    public static void main(String[] args) throws Exception {
        AbiServer server = new AbiServer();
        server.start(loadSettings());
        System.out.println("ABI server listening on " + System.getProperty("abi.server.url"));
    }

    /**
     * The default settings from the class path, overlaid by the file that -Dabi.config names;
     * system properties given on the command line win.
     */
    public static Properties loadSettings() throws IOException {
        // Precedence: class-path defaults, then the -Dabi.config file, then command-line system
        // properties.
        Properties settings = new Properties();
        try (InputStream in = AbiServer.class.getResourceAsStream("/abi.properties")) {
            // The resource must be on the class path; it supplies the keys that the
            // system-property overlay below can replace.
            settings.load(in);
        }
        String path = System.getProperty("abi.config");
        if (path != null) {
            try (InputStream in = new FileInputStream(path)) {
                settings.load(in);
            }
        }
        // Only keys already present in the settings are overlaid, so a -D property unknown to both
        // files is not added here.
        for (String key : System.getProperties().stringPropertyNames()) {
            if (settings.containsKey(key)) {
                settings.setProperty(key, System.getProperty(key));
            }
        }
        return settings;
    }

    public void start(Properties settings) throws Exception {
        // Defaults to 8080 when unset; 0 asks the system for a free port.
        int port = Integer.parseInt(settings.getProperty("abi.http.port", "8080"));
        // Binds to the loopback address only, with the system's default backlog.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // The bound port is read back so that a requested port of 0 becomes the real one before
        // any value refers to it.
        port = http.getAddress().getPort();
        settings.setProperty("abi.http.port", String.valueOf(port));
        for (String key : settings.stringPropertyNames()) {
            String value = settings.getProperty(key).replace("${abi.http.port}", String.valueOf(port));
            // A folder is taken from this server's working folder, also for the processes it starts.
            System.setProperty(key, key.endsWith(".dir") ? new File(value).getAbsolutePath() : value);
        }

        // Built from the system properties just set, so the file and command-line values apply;
        // the password defaults to empty.
        Repository repository = new Repository(System.getProperty("abi.repository.url"),
                System.getProperty("abi.repository.user"), System.getProperty("abi.repository.password", ""));
        // dispatch later gets this same instance through Repository.get.
        Repository.set(repository);
        // The tables exist before the strategies, initializers and engine that read or write them.
        createTables(repository);

        CustomStrategyRegistrar.register(new RepositoryDBStrategy(repository));
        // Host stand-ins (stubs/): the user directory, the business-form links, the Excel
        // customisation, the licence server, which refuses, the product named in export packages, the
        // light-app strategy and the preset content.
        CustomStrategyRegistrar.register(new IntegratedHelperStandIn());
        CustomStrategyRegistrar.register(new LinkageStrategyStandIn());
        CustomStrategyRegistrar.register(new ExcelCustomStrategyStandIn());
        CustomStrategyRegistrar.register(new LicenceCheckerStandIn());
        CustomStrategyRegistrar.register(new QHFStrategyStandIn());
        CustomStrategyRegistrar.register(new LappStrategyStandIn());
        CustomStrategyRegistrar.register(new QingPresetStrategyStandIn());
        PresetManageDomain.PresetCardIdUpdaterFactory.register(new QingPresetStrategyStandIn.CardIdUpdater());
        // The view scheme export as SQL.
        CustomStrategyRegistrar.register(new SchemaExportStrategyStandIn());
        // The host's file plug-ins (e.g. for downloads) aren't here: none is handed out.
        FileExtensionPluginManager.registerGetter(() -> null);
        // Registered as a strategy; dispatch fetches it again through
        // CustomStrategyRegistrar.getStrategy for each IScheduleEngineable service.
        RepositoryScheduleEngine scheduleEngine = new RepositoryScheduleEngine(repository);
        CustomStrategyRegistrar.register(scheduleEngine);
        // Runs after every strategy is registered, so initializers can look them up.
        runInitializers();
        // Works in the account from the settings, with an executor that borrows its own
        // connections.
        DataInitializeManager.initialize(new JdbcDBExecutor(repository), System.getProperty("abi.account.id"));
        // Polls every 30 seconds unless abi.schedule.interval.seconds says otherwise, and starts
        // only after the tables and initial data are in place.
        scheduleEngine.start(Long.parseLong(System.getProperty("abi.schedule.interval.seconds", "30")));

        // Contexts are added last, so no request is served before setup has finished.
        http.createContext("/abi/", this::dispatch);
        http.createContext(lappPath(), this::dispatchLapp);
        // A cached pool runs each request on a pooled thread, which is why dispatch clears its
        // thread-locals after every request.
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /**
     * Runs abi-schema.sql on every start, so each of its statements must succeed against an
     * existing repository.
     */
    private static void createTables(Repository repository) throws IOException, SQLException {
        String schema;
        try (InputStream in = AbiServer.class.getResourceAsStream("/abi-schema.sql")) {
            // The multiline regex removes whole lines starting with "--" before the split, so a
            // comment can't hide a semicolon.
            schema = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
        }
        Connection connection = repository.borrow();
        try (Statement statement = connection.createStatement()) {
            // Statements are cut at every ';', so the script can't hold a semicolon inside a
            // literal; blank pieces, such as the one after the last ';', are skipped.
            for (String sql : schema.split(";")) {
                if (!sql.trim().isEmpty()) {
                    statement.execute(sql);
                }
            }
        } finally {
            // The connection is given back even when a statement fails.
            repository.giveBack(connection);
        }
    }

    /**
     * Finds every concrete AbstractInitializeService under the scanned package prefix, creates
     * each with its no-argument constructor, and runs them in ascending initializationOrder.
     */
    private static void runInitializers() throws ReflectiveOperationException {
        List<AbstractInitializeService> initializers = new ArrayList<AbstractInitializeService>();
        for (Class<? extends AbstractInitializeService> type
                : new Reflections("com.dornemex").getSubTypesOf(AbstractInitializeService.class)) {
            if (!Modifier.isAbstract(type.getModifiers())) {
                initializers.add(type.getDeclaredConstructor().newInstance());
            }
        }
        // The sort is stable, but the scan yields no fixed order, so initializers with equal order
        // values run in an unspecified order.
        initializers.sort(Comparator.comparingInt(AbstractInitializeService::initializationOrder));
        for (AbstractInitializeService initializer : initializers) {
            initializer.initialize();
        }
    }

    /**
     * Query parameters are read first and body form fields second, so a body field replaces a
     * query field of the same name; a body of any other content type is left unread.
     */
    static Map<String, String> parameters(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void parseForm(String form, Map<String, String> params) {
        Map<String, List<String>> lists = new HashMap<String, List<String>>();
        collectForm(form, lists);
        // Within one source the last value wins: ?a=1&a=2 gives a=2, and a body a=3 then gives
        // a=3.
        lists.forEach((name, values) -> params.put(name, values.get(values.size() - 1)));
    }

    /**
     * The user id a request names: the header, else the parameter's value.
     */
    private static String requestUserId(HttpExchange exchange, String paramValue) {
        String userId = exchange.getRequestHeaders().getFirst(USER_HEADER);
        return userId != null ? userId : paramValue;
    }

    /**
     * The sign-in stand-in: the user named by the header or parameter, with the account and tenant
     * of the settings.
     */
    static UserContext signIn(HttpExchange exchange, Map<String, String> params) {
        // With no header and no parameter the id is null, and the request is refused.
        String userId = requestUserId(exchange, params.get(USER_PARAM));
        // The whole id must be digits: "42" passes, while "", "4a" and "-1" return null, which
        // dispatch answers with 401.
        if (userId == null || !userId.matches("\\d+")) {
            return null;
        }
        UserContext userContext = new UserContext();
        userContext.setUserId(userId);
        // The user directory stand-in's name of a user is its id; it has no organisations.
        userContext.setSystemVar(SystemVarType.USER_NAME, userId);
        // Every request gets the same account and tenant, taken from the settings.
        userContext.setAccountId(System.getProperty("abi.account.id"));
        userContext.setTenantId(System.getProperty("abi.tenant.id"));
        // Both headers are optional and are stored as null when missing.
        userContext.setSessionID(exchange.getRequestHeaders().getFirst("X-ABI-Session-Id"));
        userContext.setUserAgent(exchange.getRequestHeaders().getFirst("User-Agent"));
        userContext.setIi18nContext(new DefaultI18nContext());
        return userContext;
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = parameters(exchange);
            // Resolving the service comes before sign-in, so an unknown path gives 404 even
            // without a user.
            Class<?> serviceClass = ServiceFactory.getServiceClass(exchange.getRequestURI().getPath());
            if (serviceClass == null) {
                answer(exchange, 404, "No service at this path");
                return;
            }
            UserContext userContext = signIn(exchange, params);
            if (userContext == null) {
                answer(exchange, 401, "A numeric user id is needed in " + USER_HEADER + " or " + USER_PARAM);
                return;
            }
            Method method;
            try {
                // Only a public method taking one Map is callable; a missing "method" parameter
                // makes getMethod throw NullPointerException, which is also answered with 404.
                method = serviceClass.getMethod(params.get("method"), Map.class);
            } catch (NoSuchMethodException | NullPointerException e) {
                answer(exchange, 404, "No such method: " + params.get("method"));
                return;
            }
            // The user is current from here on: the data-source creator looks in the user's session.
            UserContext.setCurrent(userContext);
            // The request is answered in this call and can't be resumed later: a join is waited for.
            MultiDataThreadLocalUtil.setAsyncJoin(false);
            // The finally block below clears the thread-locals set above, so a reused pool thread
            // never carries an earlier request's user.
            try {
                // A new service instance per request; the service class needs a no-argument
                // constructor.
                Object service = serviceClass.getDeclaredConstructor().newInstance();
                Repository repository = Repository.get();
                if (service instanceof IUserContextable) {
                    ((IUserContextable) service).setUserContext(userContext);
                }
                // The transaction manager and executor are separate objects; the executor finds an
                // open transaction through repository.currentTx on each call.
                if (service instanceof IDBAccessable) {
                    ((IDBAccessable) service).setTx(new JdbcTransactionManagement(repository));
                    ((IDBAccessable) service).setDBExecutor(new JdbcDBExecutor(repository));
                }
                if (service instanceof IExecutable) {
                    // The data-source creator of the analysis named by the request's tag.
                    ((IExecutable) service).setDataSourceCreator(DataSourceCreatorFactory.getDataSourceCreator(
                            userContext, new JdbcDBExecutor(repository), params.get("tag")));
                }
                if (service instanceof IScheduleEngineable) {
                    ((IScheduleEngineable) service).setScheduleEngine(CustomStrategyRegistrar.getStrategy(IScheduleEngine.class));
                }
                // Access is decided after injection and before the call, against the same
                // single-map argument the method will get.
                AccessResult access = AccessDeciderCommittee.decide(
                        new AccessContext(serviceClass, method, new Object[] { params }, userContext));
                // A denial is sent as HTTP 200 with the error as JSON in the body, not as an error
                // status.
                if (access.isDenied()) {
                    exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
                    send(exchange, 200, ResponseUtil.output(new AccessException(access.getMessage(), access.getErrorCode())));
                    return;
                }
                // The method must return byte[]; any other type fails the cast and ends in the
                // generic 500 below. A null return is sent as an empty body.
                byte[] body = (byte[]) method.invoke(service, params);
                exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
                send(exchange, 200, body == null ? new byte[0] : body);
            } finally {
                UserContext.setCurrent(null);
                MultiDataThreadLocalUtil.remove();
            }
        } catch (InvocationTargetException e) {
            // The service's own exception is reported, not the reflection wrapper.
            answer(exchange, 500, String.valueOf(e.getCause()));
        } catch (Exception e) {
            answer(exchange, 500, String.valueOf(e));
        }
    }

    /**
     * The path of the light-app server URL setting, which this server serves.
     */
    private static String lappPath() {
        String path = URI.create(System.getProperty("abi.lightapp.serverurl")).getPath();
        return path.endsWith("/") ? path : path + "/";
    }

    /**
     * The light-app controllers: &lt;light-app path&gt;&lt;prefix&gt;/&lt;method&gt;.
     */
    private void dispatchLapp(HttpExchange exchange) {
        try {
            // The body is read once, up front, because it serves both the form parsing and
            // LappDispatcher.
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, List<String>> lists = new HashMap<String, List<String>>();
            collectForm(exchange.getRequestURI().getRawQuery(), lists);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                collectForm(new String(body, StandardCharsets.UTF_8), lists);
            }
            Map<String, String[]> params = new HashMap<String, String[]>();
            // Unlike parameters, every value of a name is kept, in the order it arrived.
            lists.forEach((name, values) -> params.put(name, values.toArray(new String[0])));
            // The header is preferred, else the first abiUserId value; no numeric check is made
            // here, and null is passed when neither is given.
            String userId = requestUserId(exchange, params.containsKey(USER_PARAM) ? params.get(USER_PARAM)[0] : null);
            // The light-app prefix is cut off: "/lapp/report/list" gives "report/list".
            String path = exchange.getRequestURI().getPath().substring(lappPath().length());
            ResponseResult result = LappDispatcher.dispatch(path, params, body, type, userId);
            // Binary content takes precedence; the JSON result is sent only when there is none.
            if (result.getContent() != null) {
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                send(exchange, 200, result.getContent());
                return;
            }
            String json = result.getResult();
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            send(exchange, 200, json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            try {
                // The 500 is tried even though a response may already have started.
                answer(exchange, 500, String.valueOf(e));
            } catch (IOException ignored) {
                // the client is gone
            }
        }
    }

    /**
     * Splits on '&' and then at the first '=', decoding name and value as UTF-8. "a&b=1" gives
     * a="" and b="1"; malformed escapes throw, which the callers answer with 500.
     */
    private static void collectForm(String form, Map<String, List<String>> lists) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            lists.computeIfAbsent(name, n -> new ArrayList<String>()).add(value);
        }
    }

    private static void answer(HttpExchange exchange, int status, String message) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
        send(exchange, status, message.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        // A length of -1 tells the server there is no body at all, whereas 0 would mean a chunked
        // body of unknown length.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        // Closing the response stream completes the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
