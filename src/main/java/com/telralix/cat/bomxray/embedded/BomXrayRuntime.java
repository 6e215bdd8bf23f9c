/*
 * Builds a fixed set of class-parsing and call-flow analysis factories by hand and exposes them
 * through a few entry points. Factories that need only earlier fields are built in field
 * initializers. Those that need the shared JavaTypes instance or other constructed factories are
 * built in the constructor, in dependency order. Public methods return a shared factory, wrap
 * shared factories in a new builder or inspector, or hand a string to the name and signature
 * factories. Providers here either return one fixed instance or construct a new helper on every
 * get(), depending on the field.
 */
package com.telralix.cat.bomxray.embedded;

import com.telralix.cat.bomxray.common.log.Level;
import com.telralix.cat.bomxray.common.text.AtomManager;
import com.telralix.cat.bomxray.common.text.MoreStrings;
import com.telralix.cat.bomxray.java.asm.ClassInspector;
import com.telralix.cat.bomxray.java.asm.ClassNodeFactory;
import com.telralix.cat.bomxray.java.asm.MethodContextFactory;
import com.telralix.cat.bomxray.java.asm.bone.BoneConstantManager;
import com.telralix.cat.bomxray.java.asm.bone.BoneExpressionFactory;
import com.telralix.cat.bomxray.java.asm.bone.BoneGraphFactory;
import com.telralix.cat.bomxray.java.asm.bone.BoneLabelManager;
import com.telralix.cat.bomxray.java.asm.bone.BoneMethodBodyFactory;
import com.telralix.cat.bomxray.java.asm.bone.InvokeDynamicHandler;
import com.telralix.cat.bomxray.java.asm.instruction.InstructionsFactory;
import com.telralix.cat.bomxray.java.asm.skeleton.AnnotationFactory;
import com.telralix.cat.bomxray.java.asm.skeleton.AnnotationFactoryImpl;
import com.telralix.cat.bomxray.java.asm.skeleton.ClassFactory;
import com.telralix.cat.bomxray.java.asm.skeleton.ClassFactoryImpl;
import com.telralix.cat.bomxray.java.asm.skeleton.ClassQualifiersFactory;
import com.telralix.cat.bomxray.java.asm.skeleton.ClassQualifiersFactoryImpl;
import com.telralix.cat.bomxray.java.asm.skeleton.ClassVersionFactory;
import com.telralix.cat.bomxray.java.asm.skeleton.ClassVersionFactoryImpl;
import com.telralix.cat.bomxray.java.asm.skeleton.EnumValueFactoryImpl;
import com.telralix.cat.bomxray.java.asm.skeleton.FieldDescriptorFactory;
import com.telralix.cat.bomxray.java.asm.skeleton.FieldDescriptorFactoryImpl;
import com.telralix.cat.bomxray.java.asm.skeleton.FieldNameFactory;
import com.telralix.cat.bomxray.java.asm.skeleton.FieldNameFactoryImpl;
import com.telralix.cat.bomxray.java.asm.skeleton.FieldQualifiersFactory;
import com.telralix.cat.bomxray.java.asm.skeleton.FieldQualifiersFactoryImpl;
import com.telralix.cat.bomxray.java.asm.skeleton.GenericSignatureFactory;
import com.telralix.cat.bomxray.java.asm.skeleton.GenericSignatureFactoryImpl;
import com.telralix.cat.bomxray.java.asm.skeleton.JavaClassNameFactory;
import com.telralix.cat.bomxray.java.asm.skeleton.JavaTypeFactory;
import com.telralix.cat.bomxray.java.asm.skeleton.JavaTypeFactoryImpl;
import com.telralix.cat.bomxray.java.asm.skeleton.MemberHandleFactory;
import com.telralix.cat.bomxray.java.asm.skeleton.MemberHandleFactoryImpl;
import com.telralix.cat.bomxray.java.asm.skeleton.MethodBodyFactory;
import com.telralix.cat.bomxray.java.asm.skeleton.MethodDescriptorFactory;
import com.telralix.cat.bomxray.java.asm.skeleton.MethodDescriptorFactoryImpl;
import com.telralix.cat.bomxray.java.asm.skeleton.MethodNameFactory;
import com.telralix.cat.bomxray.java.asm.skeleton.MethodNameFactoryImpl;
import com.telralix.cat.bomxray.java.asm.skeleton.MethodQualifiersFactory;
import com.telralix.cat.bomxray.java.asm.skeleton.MethodQualifiersFactoryImpl;
import com.telralix.cat.bomxray.java.asm.skeleton.MethodSignatureFactory;
import com.telralix.cat.bomxray.java.asm.skeleton.MethodSignatureFactoryImpl;
import com.telralix.cat.bomxray.java.callflow2.Callflow2Factory;
import com.telralix.cat.bomxray.java.callflow2.workspace2.ResolveHierarchyStep;
import com.telralix.cat.bomxray.java.callflow2.workspace2.ScanContainersStep;
import com.telralix.cat.bomxray.java.callflow2.workspace2.Workspace2Builder;
import com.telralix.cat.bomxray.java.callflow2.workspace2.WorkspaceClassFactory;
import com.telralix.cat.bomxray.java.type.JavaTypeCompatibilityResolver;
import com.telralix.cat.bomxray.java.type.JavaTypes;
import com.telralix.cat.bomxray.java.type.JavaTypesFactory;
import com.telralix.cat.bomxray.skeleton.ClassNameFactory;
import com.telralix.cat.bomxray.skeleton.MethodName;
import com.telralix.cat.bomxray.skeleton.MethodSignature;
import com.telralix.cat.bomxray.skeleton.type.TypeCompatibilityResolver;
import com.telralix.cat.bomxray.workspace.builder.WorkspaceBuilder;

import javax.inject.Provider;

public class BomXrayRuntime
{
  /**
   * Field initializers run top to bottom before the constructor body, so typeFactory and every
   * other factory must stay declared above any initializer that passes it in; a simple-name
   * forward reference would not compile.
   */
  private final JavaTypeFactory typeFactory = new JavaTypeFactoryImpl();

  /**
   * Takes its own JavaTypesFactory instead of the typesFactory field, because that field is
   * declared below this line and cannot be named here.
   */
  private final TypeCompatibilityResolver typeCompatibilityResolver = new JavaTypeCompatibilityResolver(new JavaTypesFactory());

  private final JavaTypesFactory typesFactory = new JavaTypesFactory();

  private final ClassVersionFactory classVersionFactory = new ClassVersionFactoryImpl();

  private final ClassNameFactory classNameFactory = new JavaClassNameFactory(typeFactory);

  private final GenericSignatureFactory genericSignatureFactory = new GenericSignatureFactoryImpl();

  private final ClassQualifiersFactory classQualifiersFactory = new ClassQualifiersFactoryImpl();

  private final FieldQualifiersFactory fieldQualifiersFactory = new FieldQualifiersFactoryImpl();

  private final FieldNameFactory fieldNameFactory = new FieldNameFactoryImpl();

  private final FieldDescriptorFactory fieldDescriptorFactory = new FieldDescriptorFactoryImpl(typeFactory);

  private final MethodQualifiersFactory methodQualifiersFactory = new MethodQualifiersFactoryImpl();

  private final MethodNameFactory methodNameFactory = new MethodNameFactoryImpl();

  private final MethodDescriptorFactory methodDescriptorFactory = new MethodDescriptorFactoryImpl(typeFactory);

  /**
   * Combines the class name, method name and descriptor factories; parseMethodSignature relies on
   * this instance.
   */
  private final MethodSignatureFactory methodSignatureFactory = new MethodSignatureFactoryImpl(classNameFactory,
      methodNameFactory, methodDescriptorFactory);

  private final MethodContextFactory methodContextFactory = new MethodContextFactory(typeFactory);

  private final MemberHandleFactory memberHandleFactory = new MemberHandleFactoryImpl(classNameFactory,
      fieldNameFactory, fieldDescriptorFactory, methodNameFactory, methodDescriptorFactory);

  private final InstructionsFactory instructionsFactory = new InstructionsFactory(typeFactory, methodContextFactory);

  /**
   * Each get() on this provider and on the two below constructs a new object, unlike the
   * fixed-instance providers made by provider().
   */
  private final Provider<BoneLabelManager> labelManagerProvider = BoneLabelManager::new;

  private final Provider<BoneConstantManager> constantManagerProvider = () -> new BoneConstantManager(typeFactory);

  private final Provider<BoneExpressionFactory> expressionFactoryProvider = () -> new BoneExpressionFactory(typeFactory,
      classNameFactory, fieldNameFactory, fieldDescriptorFactory, methodNameFactory, methodDescriptorFactory);

  /**
   * The final fields from here down have no initializer; the constructor assigns them because they
   * need the local JavaTypes or factories that are assigned first.
   */
  private final BoneGraphFactory boneGraphFactory;

  private final MethodBodyFactory methodBodyFactory;

  private final ClassFactory classFactory;

  private final ClassNodeFactory classNodeFactory;

  private final AnnotationFactory annotationFactory;

  private final AtomManager atomManager;

  private final WorkspaceClassFactory workspaceClassFactory;

  private final Callflow2Factory callflowFactory;

  public BomXrayRuntime() {
    // The single JavaTypes created here is captured by the lambda passed to BoneGraphFactory, so
    // every get() on that provider returns this same object.
    JavaTypes javaTypes = typesFactory.create();

    this.boneGraphFactory = new BoneGraphFactory(
        () -> javaTypes,
        typeFactory,
        typeCompatibilityResolver,
        classNameFactory,
        methodNameFactory,
        methodDescriptorFactory,
        memberHandleFactory,
        methodContextFactory,
        labelManagerProvider,
        constantManagerProvider,
        expressionFactoryProvider
    );

    // Must follow the boneGraphFactory assignment, which it takes as an argument; classFactory in
    // turn needs this field and annotationFactory to be assigned already.
    this.methodBodyFactory = new BoneMethodBodyFactory(
        instructionsFactory,
        boneGraphFactory
    );

    this.annotationFactory = new AnnotationFactoryImpl(
        classNameFactory,
        typeFactory,
        new EnumValueFactoryImpl(classNameFactory)
    );

    // The InvokeDynamicHandler receives one expression factory and one constant manager taken from
    // the providers here, so that handler keeps those two instances for its whole life.
    this.classFactory = new ClassFactoryImpl(
        typeFactory,
        classVersionFactory,
        classNameFactory,
        genericSignatureFactory,
        classQualifiersFactory,
        fieldQualifiersFactory,
        fieldNameFactory,
        fieldDescriptorFactory,
        methodQualifiersFactory,
        methodNameFactory,
        methodDescriptorFactory,
        methodBodyFactory,
        this.annotationFactory,
        new InvokeDynamicHandler(
            typeFactory,
            classNameFactory,
            expressionFactoryProvider.get(),
            constantManagerProvider.get(),
            methodNameFactory,
            methodDescriptorFactory,
            memberHandleFactory
        )
    );

    this.classNodeFactory = new ClassNodeFactory(ClassNodeFactory.DEFAULT_PARSING_OPTIONS, Level.TRACE);

    this.atomManager = new AtomManager();
    // The AtomManager is created first and handed to workspaceClassFactory; every builder from
    // createWorkspace2Builder reuses this factory and therefore this AtomManager.
    this.workspaceClassFactory = new WorkspaceClassFactory(atomManager);

    // One Callflow2Factory per runtime, returned as-is by getCallflowFactory.
    this.callflowFactory = new Callflow2Factory();
  }

  /**
   * Returns the version of the library.
   */
  public String getVersion() {
    // getImplementationVersion reads the package's Implementation-Version manifest attribute and
    // gives null when it is absent; blankToNull also turns a blank value into null, so both cases
    // fall back to the literal below.
    String version = MoreStrings.blankToNull(this.getClass().getPackage().getImplementationVersion());

    return version != null ? version : "unknown-version";
  }

  /**
   * Creates workspace builder.
   */
  public WorkspaceBuilder createWorkspaceBuilder() {
    // Each call returns a new builder, but all builders share this runtime's classNameFactory.
    return new WorkspaceBuilder(classNameFactory);
  }

  /**
   * Creates class inspector.
   */
  public ClassInspector createClassInspector() {
    // Each call returns a new inspector that shares the runtime's classNodeFactory and
    // classFactory, so every inspector parses with the same options and factories.
    return new ClassInspector(this.classNodeFactory, this.classFactory);
  }

  /**
   * Parses method name.
   */
  public MethodName parseMethodName(final String name) {
    return methodNameFactory.create(name);
  }

  /**
   * Parses method signature.
   */
  public MethodSignature parseMethodSignature(final String signature) {
    return methodSignatureFactory.create(signature);
  }

  public Workspace2Builder createWorkspace2Builder() {
    // Each call builds a new inspector, ScanContainersStep and ResolveHierarchyStep, each wrapped
    // in a fixed-instance provider. Within one builder every get() returns the same step, while no
    // step is shared between builders. The scan step is passed first and the hierarchy step
    // second.
    return new Workspace2Builder(
        provider(
            new ScanContainersStep(
                provider(createClassInspector()),
                workspaceClassFactory
            )
        ),

        provider(new ResolveHierarchyStep())
    );
  }

  public Callflow2Factory getCallflowFactory() {
    return callflowFactory;
  }

  /**
   * Creates a provider which always returns the specified instance.
   */
  private static <T> Provider<T> provider(final T instance) {
    // The lambda only returns the captured reference, so get() never constructs anything, and a
    // null instance would be returned as null.
    return () -> instance;
  }
}
