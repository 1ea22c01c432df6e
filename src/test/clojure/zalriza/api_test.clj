;; Runs the whole Ring handler in-process, wired like the server's but with "/app" as base path,
;; through `req`, which sends JSON bodies and reads EDN answers into `:data`. The tests share the
;; "public" organization and the real file-backed stores, so each creates and deletes its own
;; projects, grids, themes and symbols. The proxy test starts a real upstream server on port 3398.
;; The event test writes the stream body into a pipe and reads it back line by line. Command-line
;; handling is checked through `validate-args` alone, without starting a server.
(ns zalriza.api-test
  (:require [clojure.test :refer [deftest is testing]]
            [clojure.edn :as edn]
            [cheshire.core :as json]
            [bidi.ring :refer [make-handler]]
            [zalriza.api.api :as api]
            [zalriza.middleware :refer [wrap-middleware]]
            [zalriza.server :as server]
            [zalriza.web.symbols :as ws]
            [zalriza.db.symbols.symbols]
            [zalriza.api.grid-events :as ge]
            [zalriza.events.grid-events :as events]
            [manifold.stream :as ms]
            [aleph.http :as http]
            [clj-http.client :as client]))

;; The "/app" base path is visible only in the Swagger `basePath`, which `swagger-description`
;; expects as "/app/api".
(def app (wrap-middleware (make-handler ["" [(api/make-api-routes "/app" "/api")
                                             [["/symbols/" :org-id "/" :symbol-id] ws/symbols-resource]]])))

(defn req
  ([method uri] (req method uri nil))
  ([method uri body]
   ;; Content-type is set only when there is a body. The accept header prefers EDN but takes
   ;; anything, so non-EDN answers such as SVG files still come back.
   (let [resp (app {:request-method method :uri uri :scheme :http
                    :headers (cond-> {"host" "zal.test" "accept" "application/edn, */*;q=0.1"}
                               body (assoc "content-type" "application/json"))
                    :body (when body (java.io.ByteArrayInputStream. (.getBytes (json/generate-string body))))})]
     ;; `:data` is filled only for string bodies. Streamed or byte bodies (symbol files, proxy
     ;; answers) leave it nil and stay raw in `:body`.
     (assoc resp :data (when (string? (:body resp)) (edn/read-string (:body resp)))))))

(def base "/api/orgs/public")

(deftest orgs-projects-and-grids
  (is (= "http://zal.test/api/orgs/public/projects" (:projects (:data (req :get base)))))
  (let [p (:data (req :post (str base "/projects") {:project-name "P"}))
        p-uri (str base "/projects/" (:project-id p))]
    (is (= (str "http://zal.test" p-uri) (:href p)))
    (is (= "Q" (:project-name (:data (req :put p-uri {:project-name "Q"})))))
    (testing "grids"
      (let [g (:data (req :post (str p-uri "/grids") {:title "G"}))
            g-uri (str p-uri "/grids/" (:grid-id g))]
        ;; A non-string title is refused with 400, both on creation and on update.
        (is (= 400 (:status (req :post (str p-uri "/grids") {:title 5}))))
        (is (= 400 (:status (req :put g-uri {:title 5}))))
        (is (= "H" (:title (:data (req :put g-uri {:title "H"})))))
        (is (= [(:grid-id g)] (map :grid-id (:data (req :get (str p-uri "/grids"))))))
        (req :delete g-uri)
        (is (= 404 (:status (req :get g-uri))))))
    (req :delete p-uri)
    (is (= 404 (:status (req :get p-uri))))
    ;; PATCH is not an allowed method on a project, so the answer is 405 rather than 404.
    (is (= 405 (:status (req :patch p-uri))))))

(deftest swagger-description
  (let [spec (json/parse-string (:body (app {:request-method :get :uri "/api/swagger.json" :headers {}})) true)]
    (is (= "/app/api" (:basePath spec)))
    (is (contains? (:paths spec) (keyword "/orgs/{org-id}/projects")))))

(deftest themes-and-symbols
  (let [themes (str base "/themes")]
    ;; The default theme is there without any setup because loading an organization's theme DB
    ;; seeds it.
    (is (some #{"default"} (map :id (:data (req :get themes)))))
    (let [t (:data (req :post themes {:theme-name "T"}))
          syms (str themes "/" (:id t) "/symbols")]
      (req :post syms {:symbol-name "S" :symbol-id "c1" :svg-string "<svg><script>x</script></svg>"})
      ;; A symbol without `:symbol-name` is refused with 400.
      (is (= 400 (:status (req :post syms {:symbol-id "c2" :svg-string "<svg/>"}))))
      (is (= "S" (:symbol-name (:data (req :get (str syms "/c1"))))))
      ;; The stored file is cleansed, so the script element is not served back.
      (is (not (re-find #"script" (:body (req :get (str syms "/c1/file.svg"))))))
      (is (re-find #"<svg" (:body (req :get (str themes "/default/symbols/default-pump/file.svg")))))
      (is (= "U" (:theme-name (:data (req :put (str themes "/" (:id t)) {:theme-name "U"})))))
      (req :delete (str themes "/" (:id t)))
      ;; Deleting the theme also deletes its symbols that no other theme uses, so the file is gone.
      (is (= 404 (:status (req :get (str syms "/c1/file.svg"))))))))

(deftest modes-and-proxy
  (let [p (:data (req :post (str base "/projects") {:project-name "M"}))
        mode (str "/api/modes/vigilia/orgs/public/projects/" (:project-id p))
        upstream (http/start-server (fn [r] {:status 200 :body (str (name (:request-method r)) " " (:uri r) "?" (:query-string r))})
                                    {:port 3398})]
    (try
      (is (= {:vigilia-url "http://127.0.0.1:3398/v"} (:data (req :put mode {:vigilia-url "http://127.0.0.1:3398/v"}))))
      (is (= 400 (:status (req :put mode {:vigilia-url 1}))))
      ;; "/proxy/a/b?x=1" reaches the upstream as "/v/a/b?x=1": the path of the configured
      ;; vigilia-url is put in front. The body comes back as bytes.
      (is (= "get /v/a/b?x=1" (String. ^bytes (:body (app {:request-method :get :uri (str mode "/proxy/a/b") :query-string "x=1"
                                                              :scheme :http :headers {"host" "zal.test"}})))))
      ;; Closing in `finally` frees port 3398 even when an assertion throws. The next request then
      ;; finds nothing listening.
      (finally (.close upstream)))
    (testing "an unreachable upstream fails the request"
      ;; The connection failure is not turned into a status; the exception comes out of the handler
      ;; itself.
      (is (thrown? java.net.ConnectException
                   (app {:request-method :get :uri (str mode "/proxy/a") :scheme :http :headers {"host" "zal.test"}}))))))

(deftest grid-events-stream
  ;; The handler is called directly with route params, and its body is a stream that stays open
  ;; until closed.
  (let [body (:body (ge/grid-events-handler {:route-params {:org-id "public" :project-id "P-ev"}}))
        out (java.io.PipedOutputStream.)
        in (java.io.BufferedReader. (java.io.InputStreamReader. (java.io.PipedInputStream. out)))
        writer (future (ring.core.protocols/write-body-to-stream body {} out))]
    (is (= ": connected" (.readLine in)))
    ;; The line after the greeting is consumed without a check before any event is emitted.
    (.readLine in)
    (events/emit! {:type :grid-created :org-id "public" :project-id "P-ev" :grid-id "G1"})
    (is (= "event: grid-created" (.readLine in)))
    (.close in)
    ;; The reader is closed first, then the stream. Dereferencing the writer waits for the write
    ;; loop to end, so the on-closed callbacks have run before listeners are checked.
    (ms/close! body)
    @writer
    ;; After the client goes away, no listener is left under the `["public" "P-ev"]` key.
    (is (empty? (get @events/listeners ["public" "P-ev"])))))

(deftest program-start
  (is (= 8080 (get-in (server/validate-args ["-p" "8080" "-b" "/x"]) [:options :port])))
  (is (:ok? (server/validate-args ["-h"])))
  ;; 70000 is outside 1–65535, so `:validate` puts its message in the errors.
  (is (re-find #"Must be a number between 0 and 65536" (:exit-message (server/validate-args ["-p" "70000"]))))
  ;; "abc" fails `:parse-fn`, giving an error without `:ok?`.
  (is (not (:ok? (server/validate-args ["-p" "abc"])))))

(deftest web-symbol-route
  ;; The symbol is stored directly, bypassing the API, and then read through the plain /symbols
  ;; route. That route answers with image/svg+xml.
  (let [id (zalriza.db.symbols.symbols/add-symbol! "public" {:symbol-name "W"} "<svg/>")
        resp (req :get (str "/symbols/public/" id))]
    (is (= "image/svg+xml" (get-in resp [:headers "content-type"])))
    (is (re-find #"<svg" (slurp (:body resp)))))
  ;; An unknown symbol id on that route gives 404.
  (is (= 404 (:status (req :get "/symbols/public/nope")))))
