/*
 * Rewrites a class's bytecode with ASM so that traced methods call TraceCollector on entry, before
 * each return instruction and at each source line. adaptClass reads the class and passes it
 * through LineNumberAdapter, which records the class name and wraps each method visitor in a
 * LineAdapter that inserts the static calls. Methods matched by the skip list stay unchanged. Any
 * failure while reading or writing comes back as ClassNotFoundException carrying the given name.
 */
package mvx.os;

import java.io.InputStream;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Bytecode trace adapter
 * 
 */
public class TraceAdapter {

  /**
   * Return the new byte codes for our class
   */
  public static byte[] adaptClass(String name, InputStream is)
      throws ClassNotFoundException {
    byte[] b = null;
    try {
        ClassReader cr = new ClassReader(is);
        // The injected constant loads add stack depth, and the line trace calls sit between a
        // branch target and its stack map frame, so ASM recomputes max stack, locals and the
        // frames (which the verifier requires from Java 7 class files on).
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
        ClassVisitor cv = new LineNumberAdapter(cw);
        // Existing frames are dropped on read because COMPUTE_FRAMES rebuilds them all on write.
        cr.accept(cv, ClassReader.SKIP_FRAMES);
        b = cw.toByteArray();
    } catch (Exception e) {
      throw new ClassNotFoundException(name, e);
    }
    return b;
  }
  
  /**
   * Class for adding method line number tracing 
   */
  private static class LineNumberAdapter extends ClassAdapter implements Opcodes {

    /**
     * Empty until visit runs; ASM calls visit before any visitMethod, so each LineAdapter gets the
     * real name.
     */
    String className = "";
    
    public LineNumberAdapter(final ClassVisitor arg0) {
        super(arg0);
    }
    
    public MethodVisitor visitMethod(
        final int access,
        final String name,
        final String desc,
        final String signature,
        final String[] exceptions) 
    {
        MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
        // A null visitor means the downstream writer dropped the method, so there is nothing to
        // wrap.
        return mv == null ? null : new LineAdapter(mv,className,name);
    }
    
    public void visit(    final int version,
    final int access, 
    final String name, 
    final String signature, 
    final String superName, 
    final String[] interfaces) {
        super.visit(version,access,name,signature,superName,interfaces);
        // This is the internal, slash-separated name, for example mvx/os/TraceAdapter.
        className = name;
        
    }
}
  
  /**
   * Class for adding method line number tracing 
   */
  private static class LineAdapter extends MethodAdapter implements Opcodes {

    String className = null;
    String methodName = null;
    /**
     * Method names skipped by the tracer.
     */
    String voidMethods = "this <clinit> <init> " +
    "initDSP getDSP initMDB unpackEntryParams " +
    "returnEntryParams" +
    "getVarList " +
    "clearInstance " +
    "getVer getVersion getRelease getSpLevel getSpNumber getGUID getTempFixComment " +
    "getVersionInformation " +
    "getBuild getStandardModification getMarketModification getCustomerModification";
    
    public LineAdapter(MethodVisitor mv,String className, String methodName) {
      super(mv);
      this.className = className;
      this.methodName = methodName;
    }

    private boolean isVoid(String methodName) {
      // indexOf makes this a substring test, so any name found anywhere in voidMethods counts,
      // including fragments such as get or init.
      if (voidMethods.indexOf(methodName) >= 0) {
        return true;
      }
      if (methodName.endsWith("SyncFrom") || methodName.endsWith("SyncTo")) {
        return true;
      }
      if (methodName.endsWith("preCall") || methodName.endsWith("postCall")) {
        return true;
      }
      if (methodName.endsWith("getReadNames") || methodName.endsWith("getWriteNames")) {
        return true;
      }
      return false;
    }
    
    /** 
     * Visit method 
     */
    public void visitCode() {
      super.visitCode();
      if (isVoid(methodName)) return;
      mv.visitLdcInsn(className);
      mv.visitLdcInsn(methodName);
      // The two pushed strings are consumed by startMethod, so the method's own stack is left as
      // it was.
      mv.visitMethodInsn(INVOKESTATIC, "mvx/os/TraceCollector", "startMethod","(Ljava/lang/String;Ljava/lang/String;)V");
    }

    /** 
     * Catch end of methods 
     */
    public void visitInsn(int opcode) {
       // The calls go in before each return, so endMethod runs on every normal exit; ATHROW is not
       // matched, so a method left by an exception logs no end.
       if ((opcode == Opcodes.IRETURN)
             || (opcode == Opcodes.ARETURN)
             || (opcode == Opcodes.LRETURN)
             || (opcode == Opcodes.FRETURN)
             || (opcode == Opcodes.DRETURN)
       || (opcode == Opcodes.RETURN) ) {
       if (!isVoid(methodName)) {
      mv.visitLdcInsn(className);
      mv.visitLdcInsn(methodName);
       mv.visitMethodInsn(INVOKESTATIC, "mvx/os/TraceCollector", "endMethod","(Ljava/lang/String;Ljava/lang/String;)V");
       }
       }
        super.visitInsn(opcode);
    }

    /** 
     * Visit line numbers 
     */
    public void visitLineNumber(int line,Label start) {
      super.visitLineNumber(line,start);
      if (isVoid(methodName)) return;
    // Boxing the line as Integer makes ldc push an int constant, matching the (I)V descriptor.
    mv.visitLdcInsn(new Integer(line));
      mv.visitMethodInsn(INVOKESTATIC, "mvx/os/TraceCollector", "collectTrace","(I)V");
    }
    
    void test(int line,Label start) {
        TraceCollector.collectTrace(999999);
    }
  }
  /**
   * Version ID
   */
  public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";
}
