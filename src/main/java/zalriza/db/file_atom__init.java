/*
 * Sets up the zalriza.db.file-atom namespace the first time this class is initialized. The static
 * block fills the const fields through __init0, pushes thread bindings for the current namespace
 * and class loader, and calls load; it pops those bindings in a finally block. load switches into
 * the namespace, runs its loading function and fn__26605, and then gives each of its four vars a
 * metadata map and a function object as root. Any failure leaves through rethrow unchanged.
 */
package zalriza.db;

import clojure.lang.AFn;
import clojure.lang.Compiler;
import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.LockingTransaction;
import clojure.lang.PersistentList;
import clojure.lang.RT;
import clojure.lang.Symbol;
import clojure.lang.Tuple;
import clojure.lang.Var;

import java.util.Arrays;
import java.util.concurrent.Callable;

public class file_atom__init {
public static Var const__0;
/**
 * const__1 is the namespace symbol and const__2 the clojure.core symbol; load compares the two.
 */
public static AFn const__1;
public static AFn const__2;
public static Var const__3;
public static AFn const__11;
public static Var const__12;
public static AFn const__15;
public static Var const__16;
public static AFn const__20;
public static Var const__21;
public static AFn const__24;


static public void load() {
// in-ns sets the thread binding of the current namespace, so load depends on the static block
// having pushed that binding first.
try{((IFn)const__0.getRawRoot()).invoke(const__1);
((IFn)(new file_atom$loading__6706__auto____24306())).invoke();
// The two symbols always differ here, so fn__26605 always runs inside a LockingTransaction.
if(!(((Symbol)const__1).equals(const__2))) {
    LockingTransaction.runInTransaction((Callable) new file_atom$fn__26605());
    }
Var saveDataVar = file_atom__init.const__3;
// Metadata goes on before the root is bound; for save-data! it gives arglists ([file-path data]),
// so the var takes two arguments.
saveDataVar.setMeta((IPersistentMap)file_atom__init.const__11);
saveDataVar.bindRoot(new file_atom$save_data_BANG_());
Var loadDataVar = file_atom__init.const__12;
loadDataVar.setMeta((IPersistentMap)file_atom__init.const__15);
loadDataVar.bindRoot(new file_atom$load_data());
Var mkdirSpitVar = file_atom__init.const__16;
mkdirSpitVar.setMeta((IPersistentMap)file_atom__init.const__20);
mkdirSpitVar.bindRoot(new file_atom$mkdir_spit_BANG_());
Var createFileAtomVar = file_atom__init.const__21;
createFileAtomVar.setMeta((IPersistentMap)file_atom__init.const__24);
createFileAtomVar.bindRoot(new file_atom$create_file_atom_BANG_());
}
catch(Throwable t){
// Passes the original throwable up as is; from the static block a non-Error surfaces wrapped in
// ExceptionInInitializerError.
throw file_atom__init.rethrow(t);
}
}

static public void __init0(){
const__0 = ((Var)RT.var("clojure.core", "in-ns"));
const__1 = ((AFn)(Symbol.intern((String)null, "zalriza.db.file-atom")));
const__2 = ((AFn)(Symbol.intern((String)null, "clojure.core")));
const__3 = ((Var)RT.var("zalriza.db.file-atom", "save-data!"));
const__11 = ((AFn)(RT.map(RT.keyword((String)null, "arglists"), PersistentList.create(Arrays.<Object>asList(Tuple.create(Symbol.intern((String)null, "file-path"), Symbol.intern((String)null, "data")))), RT.keyword((String)null, "line"), Integer.valueOf(6), RT.keyword((String)null, "column"), Integer.valueOf(1), RT.keyword((String)null, "file"), "zalriza/db/file_atom.clj")));
const__12 = ((Var)RT.var("zalriza.db.file-atom", "load-data"));
const__15 = ((AFn)(RT.map(RT.keyword((String)null, "arglists"), PersistentList.create(Arrays.<Object>asList(Tuple.create(Symbol.intern((String)null, "file-path")))), RT.keyword((String)null, "line"), Integer.valueOf(11), RT.keyword((String)null, "column"), Integer.valueOf(1), RT.keyword((String)null, "file"), "zalriza/db/file_atom.clj")));
const__16 = ((Var)RT.var("zalriza.db.file-atom", "mkdir-spit!"));
const__20 = ((AFn)(RT.map(RT.keyword((String)null, "arglists"), PersistentList.create(Arrays.<Object>asList(Tuple.create(Symbol.intern((String)null, "f"), Symbol.intern((String)null, "content")))), RT.keyword((String)null, "doc"), "Try to make the directories leading to the file if they don\'t\n  already exists.", RT.keyword((String)null, "line"), Integer.valueOf(17), RT.keyword((String)null, "column"), Integer.valueOf(1), RT.keyword((String)null, "file"), "zalriza/db/file_atom.clj")));
const__21 = ((Var)RT.var("zalriza.db.file-atom", "create-file-atom!"));
const__24 = ((AFn)(RT.map(RT.keyword((String)null, "arglists"), PersistentList.create(Arrays.<Object>asList(Tuple.create(Symbol.intern((String)null, "data"), Symbol.intern((String)null, "file-path")))), RT.keyword((String)null, "line"), Integer.valueOf(23), RT.keyword((String)null, "column"), Integer.valueOf(1), RT.keyword((String)null, "file"), "zalriza/db/file_atom.clj")));
}

/**
 * The cast to T is unchecked and erased, so any Throwable, checked or not, is thrown unwrapped;
 * the RuntimeException return type only lets callers write throw rethrow(t), and nothing is ever
 * returned.
 */
private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
throw (T) throwable;
}
static {
__init0();
// Pushes thread bindings for the namespace and for this class's loader, which in-ns inside load
// needs.
Compiler.pushNSandLoader(RT.classForName("zalriza.db.file_atom__init").getClassLoader());
try{
load();
}finally{
// Runs even when load throws, so the pushed bindings never stay on the initializing thread.
Var.popThreadBindings();
}
}

}
