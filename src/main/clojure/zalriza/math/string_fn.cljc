;; Compiles a small text formula language into a Clojure function over a map of variable values.
;; The instaparse grammar is assembled from the string fragments below, and its operators and
;; function names come from the allowed-operators and allowed-functions maps. build-fn parses the
;; text, and the transform map turns each tree node into a closure that takes the variable map. The
;; returned function runs the top-level lines in order and threads the map through them:
;; assignments extend it, and any other line's value goes under :output :main.
(ns zalriza.math.string-fn
  (:require [zalriza.helperfn :as hf]
            [instaparse.core :as insta :refer [defparser]]
            [clojure.string :as cs]))

;; When adding functions here, remember that you also need to add the fn to allowed-functions
;; map in this namespace.
(defn if-fn
  [test case1 case2]
  ;; A numeric test is true only when it is nonzero, so (if-fn 0 1 2) gives 2. Any other test
  ;; follows Clojure truthiness.
  (if (if (number? test)
        (not (zero? test))
        test)
    case1
    case2))

(def allowed-operators
  {"+" +
   "-" -
   "*" *
   "/" hf/safe-divide
   ">" >
   "<" <
   "=" ==
   "<>" (complement ==)
   ">=" >=
   "<=" <=})

(def allowed-functions
  {"sin" hf/sin
   "cos" hf/cos
   "sum" hf/sum
   "avg" hf/avg
   "min" min
   "max" max
   "within" hf/within
   "if" if-fn})

(def operator-str
  ;; Sorting longest first ensures that >= matches to >= instead of >
  (let [operators (reverse (sort-by count (keys allowed-operators)))
        op-regex (str "#'"
                      ;; Put a \ in front of + and *
                      (cs/replace (cs/join "|" operators) #"(\+|\*)" "\\\\$1")
                      "'")]
  ;; The operator rule is hidden with angle brackets, so an operation node's children are term,
  ;; operator string and term, the three arguments :operation receives.
  (str "<operator> =" op-regex "\n"
       "operation = term <spaces> operator <spaces> term")))

(def exp-str
  ;; A power may itself be a parenthesised operation, so (1 + 2)^2 parses as exp.
  (str "<power-expr> = number | get-var | exp | fn-with-arg\n"
       "  <power> = power-expr | <'('> operation <')'>\n"
       "  <base> = power\n"
       "  exp = base (<'^'> power)+"))

(def list-str
  "<list> = <'('> (term <spaces>)+ <')'>")

(def fn-str
  ;; The fn-with-arg node gets the name string followed by each term of the list as separate
  ;; children.
  (str "<fn-id> = #'[A-Za-z]+[A-Za-z0-9]*'\n"
       "  fn-with-arg = fn-id list"))

;; Juxtaposition with no space, such as 2x, parses as a factor of 2 and x.
(def factor-str
  "factor = term (number | get-var | fn-with-arg | exp | <'('> operation <')'>)")

(def term-str
  (str "<term> = "
       (cs/join " | " ["fn-with-arg"
                       "number"
                       "get-var"
                       "operation"
                       "exp"
                       "factor"
                       "<'('> <spaces> term <spaces> <')'>"])))


(def parser (insta/parser
  ;; Lines are split on newlines, and expr? lets blank lines pass.
  (cs/join "\n" ["<prog> = expr (<#'[\\n]+'> expr?)*"
                 ;; Added the space before getting the term so that
                 ;; comments with preceding spaces still get matched
                 "<expr> = <spaces> (term | assignment | comment) <spaces>"
                 "<spaces> = <#'[ ,]*'>" ; Gobble up whitespaces and commas between expr
                 "double = #'[+-]?[0-9]+[.][0-9]+'"
                 "integer = #'[+-]?[0-9]+'"
                 "<number> = double | integer"
                 "<varname> = #'[A-Za-z]\\w*'"
                 "get-var = varname" ; starts with a letter, follow by any number of alphanumeric
                 "assignment = varname <spaces> <'='> expr"
                 "comment = #'//.*'"
                 exp-str
                 list-str
                 fn-str
                 operator-str
                 factor-str
                 term-str])))

(defn wrap-args
  "If an argument is a function, call it with the value-map as and argument.
  Otherwise, return the argument."
  [m a]
  ;; Literals, variables and operations all become one-argument closures, so this evaluates a child
  ;; node against the current variable map.
  (if (fn? a)
    (a m)
    a))

(defn build-transform-map
  []
  {:double (fn [a]
             ;; The text is parsed once when the formula is built, and the closure returns that
             ;; constant.
             (let [double- (hf/parse-double a)]
               (fn [m] double-)))

   :fn-with-arg (fn [fn-id & args]
                  ;; An unlisted function name yields nil instead of a closure.
                  (when-let [f (get allowed-functions fn-id)]
                    (fn [m]
                      (apply f (map (partial wrap-args m) args)))))

   ;; Chained powers group from the right: 2^3^2 is 2^(3^2).
   :exp (fn [b & ps]
          (fn [m]
            (reduce #(hf/pow %2 %1) (reverse (map (partial wrap-args m) (cons b ps))))))

   :operation (fn [a1 op a2]
                (when-let [op-fn (get allowed-operators op)]
                  (fn [m]
                    (op-fn (wrap-args m a1)
                           (wrap-args m a2)))))

   :get-var (fn [var-name]
              ;; Names are lower-cased, so MyVar and myvar both read :myvar, and an absent variable
              ;; reads as nil.
              (let [var-key (keyword (cs/lower-case var-name))]
                (fn [m]
                  (get m var-key))))

   :integer (fn [a]
              (let [integer (hf/parse-integer a)]
                (fn [m] integer)))

   ;; No such thing as factors. Converting to multiplication.
   :factor (fn [a b]
             (fn [m]
               (* (wrap-args m a)
                  (wrap-args m b))))

   ;; Comments produce nil so they are dropped before evaluation
   :comment (fn [_]
              nil)

   :assignment (fn [var-name value]
                 ;; Returns the whole updated map rather than a value, and build-fn relies on this
                 ;; to tell assignments apart.
                 (fn [m]
                   (assoc m
                          (keyword (cs/lower-case var-name))
                          (wrap-args m value))))})

(defn build-fn
  "Given a string equation, build the equivalent function.
  The function will expect a map of provided values for variables that
  were in the string equation.
  Ex: \"2 + 3 + my-var\" will expect the map {\"my-var\" 10}."
  [string]
  ;; Comment nodes turn into nil and are removed here, so only evaluable lines stay. A syntax
  ;; error throws, with instaparse's report as its message.
  (let [tree (parser string)
        _ (when (insta/failure? tree)
            (throw (ex-info (pr-str tree) {:failure (insta/get-failure tree)})))
        parsed-fns (remove nil? (insta/transform
                                  (build-transform-map)
                                  tree))]
    (fn [m]
      (reduce (fn [m f]
                (let [result (f m)]
                  ;; A map result replaces the state. Otherwise the value is stored, so with {} the
                  ;; text 2 + 3 gives {:output {:main 5}}, and later lines overwrite earlier
                  ;; output.
                  (cond
                    (map? result) result
                    :else (assoc m :output {:main result}))))
              m
              parsed-fns))))
