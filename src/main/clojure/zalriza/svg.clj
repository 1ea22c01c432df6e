;; Sanitizes SVG markup given as a string. The DOCTYPE is stripped, the rest is parsed into
;; clojure.xml maps, and the tree is pruned recursively against allow-lists of tags and attributes.
;; The result is then written back out as escaped XML text. cleanse-svg-string runs that chain in
;; order and turns any exception along it into nil, and link values and animation targets get extra
;; checks before their attributes are kept.
(ns zalriza.svg
  (:require [clojure.xml :as xml]
            [clojure.zip :as zip]
            [clojure.set :as s]
            [clojure.string :as string]))

(defn parse-svg [s]
  ;; xml/parse accepts a startparse function taking the input stream and content handler; .getBytes
  ;; here uses the JVM default charset.
  (xml/parse (java.io.ByteArrayInputStream. (.getBytes s))
             ;; SAX parser that never resolves external entities or DTDs
             (fn [input content-handler]
               ;; A fresh factory is built per call, with external general entities, external
               ;; parameter entities and external DTD loading switched off before the parser is
               ;; created.
               (let [factory (doto (javax.xml.parsers.SAXParserFactory/newInstance)
                               (.setFeature "http://xml.org/sax/features/external-general-entities" false)
                               (.setFeature "http://xml.org/sax/features/external-parameter-entities" false)
                               (.setFeature "http://apache.org/xml/features/nonvalidating/load-external-dtd" false))]
                 (.. factory (newSAXParser) (parse input content-handler))))))

;; Membership is tested by exact keyword as the parser produces it, so case matters: :clipPath
;; matches but :clippath does not.
(def svg-tags
  (set [:a
        :altGlyph
        :altGlyphDef
        :altGlyphItem
        :animate
        :animateColor
        :animateMotion
        :animateTransform
        :circle
        :clipPath
        :color-profile
        :cursor
        :defs
        :desc
        :ellipse
        :feBlend
        :feColorMatrix
        :feComponentTransfer
        :feComposite
        :feConvolveMatrix
        :feDiffuseLighting
        :feDisplacementMap
        :feDistantLight
        :feFlood
        :feFuncA
        :feFuncB
        :feFuncG
        :feFuncR
        :feGaussianBlur
        :feImage
        :feMerge
        :feMergeNode
        :feMorphology
        :feOffset
        :fePointLight
        :feSpecularLighting
        :feSpotLight
        :feTile
        :feTurbulence
        :filter
        :font
        :font-face
        :font-face-format
        :font-face-name
        :font-face-src
        :font-face-uri
        :foreignObject
        :g
        :glyph
        :glyphRef
        :hkern
        :image
        :line
        :linearGradient
        :marker
        :mask
        :metadata
        :missing-glyph
        :mpath
        :path
        :pattern
        :polygon
        :polyline
        :radialGradient
        :rect
        :script
        :set
        :stop
        :style
        :svg
        :switch
        :symbol
        :text
        :textPath
        :title
        :tref
        :tspan
        :use
        :view
        :vkern]))

;; :script is the only element excluded; any tag outside this set is dropped by cleanse-svg-element
;; together with its entire subtree.
(def allowed-tags (disj svg-tags :script))

;; Prefixed attribute names appear as single keywords such as :xlink:href, matching how clojure.xml
;; keywordizes qualified names.
(def svg-attributes
  (set [:y :text-anchor :divisor
        :text-rendering :path :font-style :gradientUnits
        :xml:lang :baseProfile :onmouseup :mask :stitchTiles
        :image-rendering :stroke-dasharray :strikethrough-thickness :accumulate :startOffset
        :x-height :exponent :bbox :color-rendering :xlink:arcrole
        :stdDeviation :min :fill-rule :font-stretch :format
        :hanging :rx :r :accent-height :onresize
        :pointsAtZ :textLength :stroke :stop-color :requiredExtensions
        :clip :glyph-orientation-horizontal :elevation :xlink:show :restart
        :intercept :kernelMatrix :transform :patternUnits :dx
        :maskContentUnits :onfocusin :tableValues :onrepeat :color
        :zoomAndPan :refY :patternContentUnits :amplitude :onerror
        :onbegin :font-size :repeatDur :preserveAlpha :offset
        :kernelUnitLength :speed :stemv :scale :kerning
        :font-variant :writing-mode :font-weight :filterUnits :pathLength
        :edgeMode :method :repeatCount :pointsAtY :u1
        :targetY :overflow :spreadMethod :ideographic :name
        :clip-rule :preserveAspectRatio :autoReverse :stroke-opacity :horiz-origin-x
        :fill :onmouseover :xml:space :markerWidth :clipPathUnits
        :color-profile :vert-origin-y :stroke-linejoin :contentScriptType :strikethrough-position
        :markerHeight :y1 :onmouseout :mode :width
        :onclick :dy :g2 :shape-rendering :orientation
        :cursor :panose-1 :stroke-dashoffset :type :targetX
        :vert-origin-x :yChannelSelector :points :xmlns :orient
        :underline-thickness :horiz-adv-x :maskUnits :string :ascent
        :calcMode :radius :word-spacing :diffuseConstant :xlink:type
        :contentStyleType :seed :stop-opacity :specularExponent :onunload
        :k :arabic-form :widths :glyphRef :style
        :unicode-range :clip-path :lang :stroke-linecap :flood-opacity
        :in2 :begin :markerUnits :g1 :lighting-color
        :z :azimuth :alphabetic :alignment-baseline :xmlns:xlink
        :dominant-baseline :units-per-em :marker-start :overline-position :filter
        :onactivate :glyph-name :onload :descent :stroke-width
        :cap-height :viewTarget :numOctaves :result :from
        :u2 :max :opacity :cx :id
        :values :class :dur :k3 :surfaceScale
        :cy :underline-position :k4 :xlink:actuate :baseline-shift
        :externalResourcesRequired :onabort :v-mathematical :slope :xlink:href
        :onmousedown :baseFrequency :color-interpolation-filters :primitiveUnits :keyTimes
        :additive :operator :filterRes :lengthAdjust :keyPoints
        :text-decoration :xChannelSelector :rotate :display :systemLanguage
        :mathematical :order :d :specularConstant :allowReorder
        :by :origin :limitingConeAngle :fy :stroke-miterlimit
        :accelerate :letter-spacing :onscroll :x :vert-adv-y
        :x1 :pointsAtX :target :onmousemove :patternTransform
        :flood-color :rendering-intent :v-hanging :unicode-bidi :requiredFeatures
        :end :xlink:title :unicode :bias :version
        :y2 :viewBox :marker-mid :v-ideographic :onzoom
        :pointer-events :fx :local :font-size-adjust :k1
        :k2 :refX :decelerate :media :glyph-orientation-vertical
        :x2 :color-interpolation :visibility :ry :onfocusout
        :enable-background :direction :fill-opacity :attributeType :attributeName
        :gradientTransform :v-alphabetic :font-family :height :spacing
        :marker-end :keySplines :in :overline-thickness :to
        :paint-order :xml:base :xlink:role :onend :stemh]))

;; Drops every listed on* handler plus :contentScriptType; attributes never in svg-attributes are
;; absent already, so this set is the final attribute allow-list.
(def allowed-svg-attibutes
  (disj (disj
         svg-attributes
         :onfocusin :onfocusout :onactivate :onclick :onmousedown :onmouseup
         :onmouseover :onmousemove :onmouseout :onload :onunload :onabort
         :onerror :onresize :onscroll :onzoom :onbegin :onend :onrepeat)
        :contentScriptType))

(defn local-href?
  "True if href reference ids in the documents."
  [link]
  (= (first link) \#))

(defn safe-data-uri?
  "Only allow data uri to NON-SVG images."
  [link]
  ;; Returns nil for anything not starting with the lowercase prefix data:image/, and false when
  ;; the type is svg in any case: "data:image/png;base64,..." gives true, "data:image/SVG+xml,..."
  ;; gives false.
  (when (re-find #"^data:image/" link)
    (nil? (re-find #"(?i)^data:image/svg" link))))

(defn- animates-href?
  "True if an animation attributeName targets a link reference."
  [attribute-name]
  ;; str turns nil into "" so a missing value gives false; " XLINK:HREF " matches because
  ;; surrounding whitespace and case are ignored.
  (boolean (re-find #"(?i)^\s*(xlink:)?href\s*$" (str attribute-name))))

(defn cleanse-svg-element
  "Remove potentially dangerous elements from an SVG element."
  [el]
  (cond
   ;; Text nodes pass through untouched; their escaping happens later in emit-escaped-element.
   (string? el) el
   :else
   (let [{:keys [tag attrs content]} el]
     ;; A disallowed tag yields nil, which the parent's remove nil? discards, so its children are
     ;; never visited.
     (when (some #{tag} allowed-tags)
       (into
        {}
        [[:tag tag]
         [:attrs
          ;; Rejected xlink:href and attributeName pairs come out of the for as nil; into {} skips
          ;; those nils, and seq turns an empty result into nil so some->> leaves :attrs nil.
          ;; Dropping href-targeting attributeName keeps an animate or set element from rewriting a
          ;; link after filtering.
          (some->> (for [[attr value] attrs :when (some #{attr} allowed-svg-attibutes)]
                     (cond
                      (= attr :xlink:href)
                      (when (or (local-href? value) (safe-data-uri? value))
                        [attr value])
                      (= attr :attributeName)
                      (when-not (animates-href? value)
                        [attr value])
                      :else
                      [attr value]))
                   seq
                   (into {}))]
         [:content
          ;; An element whose children are all removed gets nil content, which the emitter writes
          ;; as a self-closing tag.
          (seq
           (remove
            nil?
            (map cleanse-svg-element content)))]])))))

(defn- escape-xml
  [s]
  ;; str turns nil into "" and numbers into their text, so any attribute value can be escaped.
  (string/escape (str s) {\< "&lt;" \> "&gt;" \& "&amp;" \" "&quot;" \' "&apos;"}))

(defn- emit-escaped-element
  [e]
  (if (string? e)
    ;; Each text node is followed by a newline, so whitespace in mixed content is not preserved
    ;; exactly.
    (println (escape-xml e))
    (do
      (print (str "<" (name (:tag e))))
      (doseq [[k v] (:attrs e)]
        ;; Values are single-quoted; escape-xml turns ' into &apos;, so a value cannot end the
        ;; quoted attribute early.
        (print (str " " (name k) "='" (escape-xml v) "'")))
      ;; Non-nil content means at least one child, because cleanse-svg-element stores nil instead
      ;; of an empty sequence.
      (if (:content e)
        (do
          (println ">")
          (doseq [c (:content e)]
            (emit-escaped-element c))
          (println (str "</" (name (:tag e)) ">")))
        (println "/>")))))

(defn emit
  [x]
  (let [s (java.io.StringWriter.)]
     ;; *out* is rebound to the StringWriter for this thread, and the finally pop restores it even
     ;; when emission throws.
     (push-thread-bindings {#'*out* s})
     (str
      "<?xml version='1.0' encoding='UTF-8'?>"
      (try
        (emit-escaped-element x)
        (str s)
        (finally (pop-thread-bindings))))))

(defn remove-dtd
  "We don't need the DTD for SVG parsing."
  [svg-string]
  ;; Removes each span from "<!DOCTYPE svg" up to the next ">" character.
  (string/replace svg-string #"<!DOCTYPE svg.*?>" ""))

(defn cleanse-svg-string
  "Given an svg string, remove all potentially dangerous element.
  Return nil if there's any error during parsing."
  [svg-string]
  ;; Parse errors, a nil input string, and a disallowed root all end here as nil; a root such as
  ;; <script> cleanses to nil, and emitting it throws when name is called on a nil tag.
  (try
      (emit
       (cleanse-svg-element
        (parse-svg
         (remove-dtd
          svg-string))))
    (catch Exception _
      nil)))
