/*
 * Sets up the fifteen vars of the zalriza.db.grids namespace. __init0 resolves those vars, the
 * clojure.core in-ns and atom vars, two symbols and fifteen metadata maps into static fields. The
 * static block then runs load between pushing and popping thread bindings for the namespace and
 * class loader. load gives every var its metadata map before its root: fourteen roots are function
 * objects, while grids-dbs gets one atom holding an empty map, created once here and shared by
 * whatever reads that var. Errors leave through rethrow with their original type.
 */
package zalriza.db;

import clojure.lang.AFn;
import clojure.lang.Compiler;
import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.LockingTransaction;
import clojure.lang.PersistentArrayMap;
import clojure.lang.PersistentList;
import clojure.lang.RT;
import clojure.lang.Symbol;
import clojure.lang.Tuple;
import clojure.lang.Var;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Loads the zalriza.db.grids namespace when this class is initialized. It interns each var by
 * full name and binds its root, so the vars work even if the namespace switch is skipped.
 */
public class grids__init {
/**
 * The clojure.core/in-ns var; load invokes its current root with the namespace symbol in const__1.
 */
public static Var const__0;
public static AFn const__1;
public static AFn const__2;
public static Var const__3;
public static AFn const__11;
public static Var const__12;
/**
 * Holds only line, column and file, with no arglists, since grids-dbs is bound to a value rather
 * than a function.
 */
public static AFn const__14;
/**
 * Not a metadata map but the clojure.core/atom var, used by load only to build the root of
 * grids-dbs.
 */
public static Var const__15;
public static Var const__16;
public static AFn const__20;
public static Var const__21;
public static AFn const__24;
public static Var const__25;
public static AFn const__28;
public static Var const__29;
public static AFn const__32;
public static Var const__33;
public static AFn const__36;
public static Var const__37;
public static AFn const__40;
public static Var const__41;
public static AFn const__44;
public static Var const__45;
public static AFn const__48;
public static Var const__49;
public static AFn const__52;
public static Var const__53;
public static AFn const__56;
public static Var const__57;
public static AFn const__60;
public static Var const__61;
public static AFn const__64;
public static Var const__65;
public static AFn const__68;


/**
 * Relies on __init0 having filled every field and on the namespace thread binding pushed by the
 * static block.
 */
static public void load() {
// Switches the current namespace to zalriza.db.grids before anything else in the namespace is
// set up.
try{((IFn)const__0.getRawRoot()).invoke(const__1);
((IFn)(new grids$loading__6706__auto____24304())).invoke();
// const__1 and const__2 name different namespaces, so this branch is always taken and fn__26813
// runs inside a LockingTransaction.
if(!(((Symbol)const__1).equals(const__2))) {
    LockingTransaction.runInTransaction((Callable) new grids$fn__26813());
    }
// Each var follows the same two steps, metadata first and then the root, and no var depends on
// another being set up before it.
Var gridsPathVar = grids__init.const__3;
gridsPathVar.setMeta((IPersistentMap)grids__init.const__11);
gridsPathVar.bindRoot(new grids$grids_path());
Var gridsDbsVar = grids__init.const__12;
gridsDbsVar.setMeta((IPersistentMap)grids__init.const__14);
// Reads the atom function from the var's current root and calls it with an empty map, so grids-dbs
// starts as one atom with no entries; a later class initialization under another loader would make
// a separate atom.
gridsDbsVar.bindRoot(((IFn)grids__init.const__15.getRawRoot()).invoke(PersistentArrayMap.EMPTY));
Var getGridDbVar = grids__init.const__16;
getGridDbVar.setMeta((IPersistentMap)grids__init.const__20);
getGridDbVar.bindRoot(new grids$get_grid_db());
Var filenameVar = grids__init.const__21;
filenameVar.setMeta((IPersistentMap)grids__init.const__24);
filenameVar.bindRoot(new grids$filename());
Var mkdirSpitVar = grids__init.const__25;
mkdirSpitVar.setMeta((IPersistentMap)grids__init.const__28);
mkdirSpitVar.bindRoot(new grids$mkdir_spit_BANG_());
Var deleteFileVar = grids__init.const__29;
deleteFileVar.setMeta((IPersistentMap)grids__init.const__32);
deleteFileVar.bindRoot(new grids$delete_file_BANG_());
Var addGridVar = grids__init.const__33;
addGridVar.setMeta((IPersistentMap)grids__init.const__36);
addGridVar.bindRoot(new grids$add_grid_BANG_());
Var gridMetaVar = grids__init.const__37;
gridMetaVar.setMeta((IPersistentMap)grids__init.const__40);
gridMetaVar.bindRoot(new grids$grid_meta());
Var gridFileVar = grids__init.const__41;
gridFileVar.setMeta((IPersistentMap)grids__init.const__44);
gridFileVar.bindRoot(new grids$grid_file());
Var getGridVar = grids__init.const__45;
getGridVar.setMeta((IPersistentMap)grids__init.const__48);
getGridVar.bindRoot(new grids$get_grid());
Var updateMetaVar = grids__init.const__49;
updateMetaVar.setMeta((IPersistentMap)grids__init.const__52);
updateMetaVar.bindRoot(new grids$update_meta_BANG_());
Var updateGridFileVar = grids__init.const__53;
updateGridFileVar.setMeta((IPersistentMap)grids__init.const__56);
updateGridFileVar.bindRoot(new grids$update_grid_file_BANG_());
Var deleteGridFileVar = grids__init.const__57;
deleteGridFileVar.setMeta((IPersistentMap)grids__init.const__60);
deleteGridFileVar.bindRoot(new grids$delete_grid_file_BANG_());
Var deleteGridVar = grids__init.const__61;
deleteGridVar.setMeta((IPersistentMap)grids__init.const__64);
deleteGridVar.bindRoot(new grids$delete_grid_BANG_());
Var projectGridsVar = grids__init.const__65;
projectGridsVar.setMeta((IPersistentMap)grids__init.const__68);
projectGridsVar.bindRoot(new grids$project_grids());
}
catch(Throwable t){
// Rethrows whatever load raised without wrapping, so checked exceptions from a namespace function
// keep their type.
throw grids__init.rethrow(t);
}
}

/**
 * Must run before load, because load reads every field set here; the static block calls them in
 * that order.
 */
static public void __init0(){
const__0 = ((Var)RT.var("clojure.core", "in-ns"));
const__1 = ((AFn)(Symbol.intern((String)null, "zalriza.db.grids")));
const__2 = ((AFn)(Symbol.intern((String)null, "clojure.core")));
const__3 = ((Var)RT.var("zalriza.db.grids", "grids-path"));
// The & marks a rest parameter, so grids-path takes two or more arguments; with a third argument,
// args holds a one-item sequence.
const__11 = ((AFn)(RT.map(RT.keyword((String)null, "arglists"), PersistentList.create(Arrays.<Object>asList(Tuple.create(Symbol.intern((String)null, "org-id"), Symbol.intern((String)null, "project-id"), Symbol.intern((String)null, "&"), Symbol.intern((String)null, "args")))), RT.keyword((String)null, "line"), Integer.valueOf(12), RT.keyword((String)null, "column"), Integer.valueOf(1), RT.keyword((String)null, "file"), "zalriza/db/grids.clj")));
const__12 = ((Var)RT.var("zalriza.db.grids", "grids-dbs"));
const__14 = ((AFn)(RT.map(RT.keyword((String)null, "line"), Integer.valueOf(16), RT.keyword((String)null, "column"), Integer.valueOf(1), RT.keyword((String)null, "file"), "zalriza/db/grids.clj")));
// Resolved here by full name; load reads its root only when it builds grids-dbs.
const__15 = ((Var)RT.var("clojure.core", "atom"));
const__16 = ((Var)RT.var("zalriza.db.grids", "get-grid-db"));
// Besides arglists and position, this map carries a doc string, which becomes the var's
// documentation.
const__20 = ((AFn)(RT.map(RT.keyword((String)null, "arglists"), PersistentList.create(Arrays.<Object>asList(Tuple.create(Symbol.intern((String)null, "org-id"), Symbol.intern((String)null, "project-id")))), RT.keyword((String)null, "doc"), "Return the grids DB for this organization. Load it in memory if it\n  isn\'t already.", RT.keyword((String)null, "line"), Integer.valueOf(18), RT.keyword((String)null, "column"), Integer.valueOf(1), RT.keyword((String)null, "file"), "zalriza/db/grids.clj")));
const__21 = ((Var)RT.var("zalriza.db.grids", "filename"));
const__24 = ((AFn)(RT.map(RT.keyword((String)null, "arglists"), PersistentList.create(Arrays.<Object>asList(Tuple.create(Symbol.intern((String)null, "org-id"), Symbol.intern((String)null, "project-id"), Symbol.intern((String)null, "grid-id")))), RT.keyword((String)null, "line"), Integer.valueOf(28), RT.keyword((String)null, "column"), Integer.valueOf(1), RT.keyword((String)null, "file"), "zalriza/db/grids.clj")));
// This mkdir-spit! is its own var in zalriza.db.grids, separate from the one in
// zalriza.db.file-atom. Rebinding either leaves the other unchanged.
const__25 = ((Var)RT.var("zalriza.db.grids", "mkdir-spit!"));
const__28 = ((AFn)(RT.map(RT.keyword((String)null, "arglists"), PersistentList.create(Arrays.<Object>asList(Tuple.create(Symbol.intern((String)null, "f"), Symbol.intern((String)null, "content")))), RT.keyword((String)null, "doc"), "Try to make the directories leading to the file if they don\'t\n  already exists.", RT.keyword((String)null, "line"), Integer.valueOf(31), RT.keyword((String)null, "column"), Integer.valueOf(1), RT.keyword((String)null, "file"), "zalriza/db/grids.clj")));
const__29 = ((Var)RT.var("zalriza.db.grids", "delete-file!"));
const__32 = ((AFn)(RT.map(RT.keyword((String)null, "arglists"), PersistentList.create(Arrays.<Object>asList(Tuple.create(Symbol.intern((String)null, "filename")))), RT.keyword((String)null, "line"), Integer.valueOf(37), RT.keyword((String)null, "column"), Integer.valueOf(1), RT.keyword((String)null, "file"), "zalriza/db/grids.clj")));
const__33 = ((Var)RT.var("zalriza.db.grids", "add-grid!"));
// The list holds two tuples, giving add-grid! two arities: three arguments, or four when client-id
// is passed.
const__36 = ((AFn)(RT.map(RT.keyword((String)null, "arglists"), PersistentList.create(Arrays.<Object>asList(Tuple.create(Symbol.intern((String)null, "org-id"), Symbol.intern((String)null, "project-id"), Symbol.intern((String)null, "grid-data")), Tuple.create(Symbol.intern((String)null, "org-id"), Symbol.intern((String)null, "project-id"), Symbol.intern((String)null, "grid-data"), Symbol.intern((String)null, "client-id")))), RT.keyword((String)null, "doc"), "Create a new grid. Return its ID.\n   Optional client-id is passed through to event for filtering.", RT.keyword((String)null, "line"), Integer.valueOf(42), RT.keyword((String)null, "column"), Integer.valueOf(1), RT.keyword((String)null, "file"), "zalriza/db/grids.clj")));
const__37 = ((Var)RT.var("zalriza.db.grids", "grid-meta"));
const__40 = ((AFn)(RT.map(RT.keyword((String)null, "arglists"), PersistentList.create(Arrays.<Object>asList(Tuple.create(Symbol.intern((String)null, "org-id"), Symbol.intern((String)null, "project-id"), Symbol.intern((String)null, "grid-id")))), RT.keyword((String)null, "doc"), "Return the grid \'metadata\'. (Ex.: the project associated with\n  this grid.)", RT.keyword((String)null, "line"), Integer.valueOf(63), RT.keyword((String)null, "column"), Integer.valueOf(1), RT.keyword((String)null, "file"), "zalriza/db/grids.clj")));
const__41 = ((Var)RT.var("zalriza.db.grids", "grid-file"));
const__44 = ((AFn)(RT.map(RT.keyword((String)null, "arglists"), PersistentList.create(Arrays.<Object>asList(Tuple.create(Symbol.intern((String)null, "org-id"), Symbol.intern((String)null, "project-id"), Symbol.intern((String)null, "grid-id")))), RT.keyword((String)null, "line"), Integer.valueOf(70), RT.keyword((String)null, "column"), Integer.valueOf(1), RT.keyword((String)null, "file"), "zalriza/db/grids.clj")));
const__45 = ((Var)RT.var("zalriza.db.grids", "get-grid"));
const__48 = ((AFn)(RT.map(RT.keyword((String)null, "arglists"), PersistentList.create(Arrays.<Object>asList(Tuple.create(Symbol.intern((String)null, "org-id"), Symbol.intern((String)null, "project-id"), Symbol.intern((String)null, "grid-id")))), RT.keyword((String)null, "doc"), "Return the grid and its metadata.", RT.keyword((String)null, "line"), Integer.valueOf(78), RT.keyword((String)null, "column"), Integer.valueOf(1), RT.keyword((String)null, "file"), "zalriza/db/grids.clj")));
const__49 = ((Var)RT.var("zalriza.db.grids", "update-meta!"));
const__52 = ((AFn)(RT.map(RT.keyword((String)null, "arglists"), PersistentList.create(Arrays.<Object>asList(Tuple.create(Symbol.intern((String)null, "org-id"), Symbol.intern((String)null, "project-id"), Symbol.intern((String)null, "grid-id"), Symbol.intern((String)null, "meta")))), RT.keyword((String)null, "line"), Integer.valueOf(84), RT.keyword((String)null, "column"), Integer.valueOf(1), RT.keyword((String)null, "file"), "zalriza/db/grids.clj")));
const__53 = ((Var)RT.var("zalriza.db.grids", "update-grid-file!"));
// Again two arities: four arguments, or five with client-id as the last one.
const__56 = ((AFn)(RT.map(RT.keyword((String)null, "arglists"), PersistentList.create(Arrays.<Object>asList(Tuple.create(Symbol.intern((String)null, "org-id"), Symbol.intern((String)null, "project-id"), Symbol.intern((String)null, "grid-id"), Symbol.intern((String)null, "grid-data")), Tuple.create(Symbol.intern((String)null, "org-id"), Symbol.intern((String)null, "project-id"), Symbol.intern((String)null, "grid-id"), Symbol.intern((String)null, "grid-data"), Symbol.intern((String)null, "client-id")))), RT.keyword((String)null, "doc"), "Update grid file. Optional client-id is passed through to event for filtering.", RT.keyword((String)null, "line"), Integer.valueOf(99), RT.keyword((String)null, "column"), Integer.valueOf(1), RT.keyword((String)null, "file"), "zalriza/db/grids.clj")));
const__57 = ((Var)RT.var("zalriza.db.grids", "delete-grid-file!"));
const__60 = ((AFn)(RT.map(RT.keyword((String)null, "arglists"), PersistentList.create(Arrays.<Object>asList(Tuple.create(Symbol.intern((String)null, "org-id"), Symbol.intern((String)null, "project-id"), Symbol.intern((String)null, "grid-id")))), RT.keyword((String)null, "line"), Integer.valueOf(116), RT.keyword((String)null, "column"), Integer.valueOf(1), RT.keyword((String)null, "file"), "zalriza/db/grids.clj")));
const__61 = ((Var)RT.var("zalriza.db.grids", "delete-grid!"));
// Like add-grid!, delete-grid! takes either three arguments or four, with client-id optional as
// the fourth.
const__64 = ((AFn)(RT.map(RT.keyword((String)null, "arglists"), PersistentList.create(Arrays.<Object>asList(Tuple.create(Symbol.intern((String)null, "org-id"), Symbol.intern((String)null, "project-id"), Symbol.intern((String)null, "grid-id")), Tuple.create(Symbol.intern((String)null, "org-id"), Symbol.intern((String)null, "project-id"), Symbol.intern((String)null, "grid-id"), Symbol.intern((String)null, "client-id")))), RT.keyword((String)null, "doc"), "Remove the grid file and its associated metadata. True if\n  sucessful, nil otherwise.\n  Optional client-id is passed through to event for filtering.", RT.keyword((String)null, "line"), Integer.valueOf(120), RT.keyword((String)null, "column"), Integer.valueOf(1), RT.keyword((String)null, "file"), "zalriza/db/grids.clj")));
const__65 = ((Var)RT.var("zalriza.db.grids", "project-grids"));
const__68 = ((AFn)(RT.map(RT.keyword((String)null, "arglists"), PersistentList.create(Arrays.<Object>asList(Tuple.create(Symbol.intern((String)null, "org-id"), Symbol.intern((String)null, "project-id")))), RT.keyword((String)null, "doc"), "Return a collection of grid-IDs associated with this project.", RT.keyword((String)null, "line"), Integer.valueOf(134), RT.keyword((String)null, "column"), Integer.valueOf(1), RT.keyword((String)null, "file"), "zalriza/db/grids.clj")));
}

/**
 * The cast to T is unchecked and erased, so the throwable leaves exactly as caught; the
 * RuntimeException return type only lets the catch in load write throw before the call.
 */
private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
throw (T) throwable;
}
static {
__init0();
// Pushes thread bindings for the current namespace and this class's loader so in-ns inside load
// can set the namespace.
Compiler.pushNSandLoader(RT.classForName("zalriza.db.grids__init").getClassLoader());
try{
load();
}finally{
// Runs even if load throws, so the bindings pushed above are always removed from the initializing
// thread.
Var.popThreadBindings();
}
}

}
