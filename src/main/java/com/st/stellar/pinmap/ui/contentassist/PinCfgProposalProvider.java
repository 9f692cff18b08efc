/*
 * Provides Xtext content assist for pin-configuration files: it proposes import URIs for pinmap
 * and board models, peripheral module names, pin functions and pads, full pin-setting templates,
 * register field names and values, and it filters keyword and direction proposals. Most hooks walk
 * up from the element under the cursor (field instance, then fields block, then PinSetting, then
 * Module). pinCfgHelper resolves the Module to a device package, whose pins, configurable pin
 * configurations and function references are then scanned. A function belongs to a module when its
 * peripheral reference name equals the module name. hasMux and getMuxFct find the function whose
 * alternate register has type identifier "MSCR_MUX" for the MUX block.
 */
package com.st.stellar.pinmap.ui.contentassist;

import com.google.common.collect.Iterables;
import com.google.inject.Inject;
import com.st.stellar.model.lib.extension.ExtensionDescription;
import com.st.stellar.model.lib.utils.ModelProvider;
import com.st.stellar.pinmap.helpers.PinCfgHelper;
import com.st.stellar.pinmap.pinCfg.Board;
import com.st.stellar.pinmap.pinCfg.Direction;
import com.st.stellar.pinmap.pinCfg.FieldInstance;
import com.st.stellar.pinmap.pinCfg.IOFields;
import com.st.stellar.pinmap.pinCfg.IncludeBoard;
import com.st.stellar.pinmap.pinCfg.MUXFields;
import com.st.stellar.pinmap.pinCfg.Module;
import com.st.stellar.pinmap.pinCfg.PinProperties;
import com.st.stellar.pinmap.pinCfg.PinSetting;
import com.st.stellar.pinmap.pinCfg.PinSettings;
import com.st.stellar.pinmap.pinmapDsl.ConfigurablePin;
import com.st.stellar.pinmap.pinmapDsl.Configuration;
import com.st.stellar.pinmap.pinmapDsl.Family;
import com.st.stellar.pinmap.pinmapDsl.FunctionRef;
import com.st.stellar.pinmap.pinmapDsl.Peripheral;
import com.st.stellar.pinmap.pinmapDsl.Pin;
import com.st.stellar.pinmap.pinmapDsl.PinConfig;
import com.st.stellar.pinmap.services.PinCfgGrammarAccess;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.osgi.util.NLS;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.Assignment;
import org.eclipse.xtext.RuleCall;
import org.eclipse.xtext.naming.IQualifiedNameProvider;
import org.eclipse.xtext.ui.editor.contentassist.ContentAssistContext;
import org.eclipse.xtext.ui.editor.contentassist.ICompletionProposalAcceptor;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.InputOutput;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.ListExtensions;
import org.spiritconsorsium.xml.spiritmodel.Spirit.EnumeratedValueType;
import org.spiritconsorsium.xml.spiritmodel.Spirit.FieldType;
import org.spiritconsorsium.xml.spiritmodel.Spirit.RegisterType;

/**
 * Overrides the complete* hooks and isValidProposal of the abstract provider; each hook gets the
 * model element at the cursor and passes proposals to the acceptor.
 */
public class PinCfgProposalProvider extends AbstractPinCfgProposalProvider {

	/**
	 * Qualified-name provider, injected by Guice.
	 */
	@Inject
	private IQualifiedNameProvider qnp;

	@Inject
	@Extension
	private com.st.stellar.pinmap.helpers.PinCfgHelper pinCfgHelper;

	/**
	 * Grammar access, used in isValidProposal to compare proposals with the text of the IO, MUX
	 * and module "{" keywords.
	 */
	@Inject
	private PinCfgGrammarAccess grammar;

	/**
	 * Proposes pinmap model URIs for an include, each inserted in double quotes and shown without
	 * them.
	 */
	@Override
	public void completeInclude_ImportURI(EObject model, Assignment assignment,
			ContentAssistContext context, ICompletionProposalAcceptor acceptor) {
		try {
			// Local pinmap models in the edited resource's context are proposed first.
			final List<URI> local = ModelProvider.getInstance()
					.getLocalModels(model.eResource(),
							CollectionLiterals.newArrayList("pinmap"));
			for (URI u : local) {
				InputOutput.<String>println(u.toString());
				// Decodes percent-escapes so the user sees and inserts readable paths; URLDecoder
				// also turns '+' into a space, so "a%20b+c.pinmap" becomes "a b c.pinmap".
				final String uri = URLDecoder.decode(u.toString(), "UTF-8");
				acceptor.accept(createCompletionProposal(
						("\"" + uri) + "\"", uri, null, context));
			}

			// Then every pinmap model known to getModels, registered and local.
			final Collection<URI> models = this.getModels(model, "pinmap");
			for (final URI m : models) {
				final String uri = URLDecoder.decode(m.toString(), "UTF-8");
				acceptor.accept(createCompletionProposal(
						("\"" + uri) + "\"", uri, null, context));
			}
		}
		catch (Throwable _e) {
			// URLDecoder.decode with a charset name declares a checked
			// UnsupportedEncodingException; sneakyThrow rethrows any Throwable without wrapping
			// it.
			throw Exceptions.sneakyThrow(_e);
		}
	}

	/**
	 * Gathers model URIs for one file extension: first those registered through ModelProvider
	 * extensions, then the local ones found for the given model's resource. The list keeps that
	 * order.
	 */
	public Collection<URI> getModels(EObject model, String ext) {
		final ArrayList<URI> list = CollectionLiterals.<URI>newArrayList();
		final List<ExtensionDescription> models = ModelProvider.getInstance()
				.getModels(ext);
		for (final ExtensionDescription desc : models) {
			list.add(desc.getURI());
		}

		final List<URI> local = ModelProvider.getInstance().getLocalModels(
				model.eResource(), CollectionLiterals.newArrayList(ext));
		for (final URI l : local) {
			list.add(l);
		}

		return list;
	}

	/**
	 * Same as the pinmap include, but for "board" models: the getModels list comes first, then the
	 * local board models.
	 */
	@Override
	public void completeIncludeBoard_ImportURI(EObject model,
			Assignment assignment, ContentAssistContext context,
			ICompletionProposalAcceptor acceptor) {
		try {
			final Collection<URI> models = this.getModels(model, "board");
			for (final URI m : models) {
				final String uri = URLDecoder.decode(m.toString(), "UTF-8");
				acceptor.accept(createCompletionProposal("\"" + uri + "\"", uri,
						null, context));
			}

			final List<URI> local = ModelProvider.getInstance()
					.getLocalModels(model.eResource(),
							CollectionLiterals.newArrayList("board"));
			for (final URI l : local) {
				final String uri = URLDecoder.decode(l.toString(), "UTF-8");
				acceptor.accept(createCompletionProposal("\"" + uri + "\"", uri,
						null, context));
			}
		}
		catch (Throwable _e) {
			throw Exceptions.sneakyThrow(_e);
		}
	}

	/**
	 * Proposes the function for a pin's properties; the model must be a PinProperties inside a
	 * PinSetting inside a Module, or the casts fail.
	 */
	@Override
	public void completePinProperties_Alt(EObject model, Assignment assignment,
			ContentAssistContext context, ICompletionProposalAcceptor acceptor) {
		final PinProperties pinProperties = ((PinProperties) model);

		final Direction direction = pinProperties.getDirection();
		final PinSetting pinSetting = ((PinSetting) pinProperties.eContainer());
		final Module module = ((Module) pinSetting.eContainer());

		// With no package resolved for the module nothing is proposed.
		final com.st.stellar.pinmap.pinmapDsl.Package pack = this.pinCfgHelper
				.getPack(module);

		if (pack != null) {

			for (final Pin p : pack.getPins()) {

				for (final PinConfig pinConfig : p.getPinConfigurations()) {

					// Only configurable pins carry a Configuration with functions; other PinConfig
					// kinds are skipped.
					if (pinConfig instanceof ConfigurablePin) {

						final Configuration cfg = ((ConfigurablePin) pinConfig)
								.getRef();

						for (final FunctionRef fct : cfg.getFunctions()) {

							// Keeps functions whose direction suits the direction already written
							// in the pin properties.
							if (com.st.stellar.pinmap.validation.PinCfgValidator
									.directionsAreCompatible(
											fct.getDirection(), direction)) {
								// Keeps only functions of this module's peripheral, matched by
								// name.
								if ((module.getName().getName()).equals(fct
										.getName().getPeripheralRef().getName())) {

									final String name = fct.getName().getName();
									final String pinName = "Pin_" + name;
									this.pinCfgHelper
											.getRegInstances(pinProperties);

									final String fullName = name + " on " + cfg.getName();

									// For function "TXD" on configuration "PA3" this inserts "TXD
									// -> PA3 as Pin_TXD", a new line, a tab and ";", and shows
									// "TXD on PA3".
									final String proposal = NLS.bind(
											"{0} -> {1} as {2}\n" + "\t" + ";",
											CollectionLiterals.newArrayList(
													name, cfg.getName(), pinName).toArray());
									acceptor.accept(createCompletionProposal(
											proposal, fullName, null, context));
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Proposes a pin setting name only once its properties exist; otherwise the default proposals
	 * apply.
	 */
	@Override
	public void completePinSetting_Name(EObject model, Assignment assignment,
			ContentAssistContext context, ICompletionProposalAcceptor acceptor) {
		final PinSetting pinSetting = ((PinSetting) model);
		final PinProperties config = pinSetting.getConfig();
		if (config == null) {
			super.completePinSetting_Name(model, assignment, context, acceptor);
		} else {
			// Two names are offered, "Pad_" plus the function name and "Pad_" plus the pad name;
			// both need the alternate function and the pad set.
			final String nameFct = "Pad_" + pinSetting.getConfig().getAlt().getName();
			acceptor.accept(createCompletionProposal(nameFct, nameFct, null,
					context));
			final String namePin = "Pad_" + pinSetting.getPad().getName();
			acceptor.accept(createCompletionProposal(namePin, namePin, null,
					context));
		}
	}

	/**
	 * Proposes module names from the package of the included board or of a Board; a PinSettings
	 * without an include gives nothing.
	 */
	@Override
	public void completeModule_Name(EObject model, Assignment assignment,
			ContentAssistContext context, ICompletionProposalAcceptor acceptor) {

		if (model instanceof PinSettings) {
			IncludeBoard includedBoard = ((PinSettings) model).getIncludedBoard();
			if (includedBoard == null) {
				return;
			}
			Board board = PinCfgHelper.getBoard((PinSettings) model);

			if (board != null) {

				com.st.stellar.pinmap.pinmapDsl.Package pack = board
						.getPackage();
				// pack has static type Package, so this calls the Package overload below, not this
				// method again.
				completeModule_Name(pack, assignment, context, acceptor);

			}

		} else if (model instanceof Board) {
			com.st.stellar.pinmap.pinmapDsl.Package pack = ((Board) model)
					.getPackage();
			completeModule_Name(pack, assignment, context, acceptor);
		}

	}

	/**
	 * Proposes each peripheral of the package's family that has at least one function routed to
	 * any pin of the package.
	 */
	public void completeModule_Name(
			final com.st.stellar.pinmap.pinmapDsl.Package pack,
			Assignment assignment, ContentAssistContext context,
			ICompletionProposalAcceptor acceptor) {
		// The family is the package's container; a null package or a null container gives no
		// proposals.
		final Family family = ((Family) (pack == null ? null : pack.eContainer()));

		if (family != null) {
			for (final Peripheral module : family.getPeripherals()) {
				// Directions are gathered per peripheral, yet only whether the set is empty
				// decides the proposal.
				final HashSet<Direction> directions = new HashSet<Direction>();

				if (pack != null) {

					for (final Pin p : pack.getPins()) {
						final Iterable<ConfigurablePin> filtered = Iterables
								.filter(p.getPinConfigurations(),
										ConfigurablePin.class);
						for (final ConfigurablePin pinConfig : filtered) {

							final Configuration cfg = pinConfig.getRef();
							for (final FunctionRef fct : cfg.getFunctions()) {

								// The null check on the peripheral name keeps equals from failing
								// for peripherals without a name.
								if (((fct.getName().getPeripheralRef()
										.getName() != null) && fct.getName()
										.getPeripheralRef().getName()
										.equals(module.getName()))) {
									// A function without an alternate setting counts as the
									// default input.
									if (fct.getAlt() == null) {
										directions
												.add(Direction.DEFAULT_INPUT);
									} else {
										com.st.stellar.pinmap.pinmapDsl.Direction _direction = fct
												.getDirection();
										if (_direction != null) {
											switch (_direction) {
											case INPUT:
												directions.add(Direction.INPUT);
												break;
											case OUTPUT:
												directions.add(Direction.OUTPUT);
												break;
											// A function usable as input or output adds both plain
											// directions.
											case INPUT_OR_OUTPUT:
												directions.add(Direction.INPUT);
												directions.add(Direction.OUTPUT);
												break;
											case INPUT_OUTPUT:
												directions
														.add(Direction.INPUT_OUTPUT);
												break;
											default:
												break;
											}
										}
									}
								}
							}
						}

					}
					// A peripheral with no matching function in the package is not proposed.
					if (directions.size() > 0) {
						StringConcatenation _builder = new StringConcatenation();
						_builder.append(module.getName());
						_builder.append(" {");
						// Ends the "NAME {" text with a line break, since the current line is not
						// empty.
						_builder.newLineIfNotEmpty();
						acceptor.accept(createCompletionProposal(_builder.toString(),
								module.getName(), null, context));
					}
				}
			}
		}
	}

	/**
	 * Proposes pads (configuration names) on which the function already chosen in this pin setting
	 * is available for the module's peripheral.
	 */
	@Override
	public void completePinSetting_Pad(EObject model, Assignment assignment,
			ContentAssistContext context, ICompletionProposalAcceptor acceptor) {

		PinSetting pinSetting = (PinSetting) model;
		final Module module = ((Module) model.eContainer());
		final com.st.stellar.pinmap.pinmapDsl.Package pack = this.pinCfgHelper
				.getPack(module);
		if (pack == null) {
			return;
		}
		final Family family = ((Family) pack.eContainer());

		// functionName reads the pin setting's properties, so a pin setting without config fails
		// here; a config without alternate function gives null and no proposals.
		String fname = this.functionName(pinSetting.getConfig());
		if (family != null) {

			String moduleName = module.getName().getName();
			for (final Pin p : pack.getPins()) {
				for (final ConfigurablePin pinConfig : Iterables.filter(
						p.getPinConfigurations(), ConfigurablePin.class)) {
					// Restricts each configuration's functions to those of this module's
					// peripheral.
					Iterable<FunctionRef> filter =
							IterableExtensions.filter(pinConfig.getRef().getFunctions(),
									it -> it.getName().getPeripheralRef().getName().equals(moduleName));
					for (final FunctionRef fct : filter) {
						// One proposal per matching function; a pad offering the function twice is
						// proposed twice.
						if (fname != null && fct.getName().getName().equals(fname)) {
							var proposal = NLS.bind("{0}", pinConfig.getRef().getName());
							var desc = "pad: " + pinConfig.getRef().getName();
							acceptor.accept(this.createCompletionProposal(proposal, desc, null, context));
						}
					}
				}

			}
		}
	}

	/**
	 * Returns the name of the alternate function, or null when none is set; properties must not be
	 * null.
	 */
	public String functionName(PinProperties properties) {
		if (properties.getAlt() != null) {
			return properties.getAlt().getName();
		}
		return null;
	}

	/**
	 * Filters proposals by cursor context: inside a PinSetting it decides the "[", IO and MUX
	 * keywords; inside a Module it accepts "{", "\"Comment\"" and direction-prefixed proposals.
	 * All other cases go to the default check.
	 */
	@Override
	protected boolean isValidProposal(String proposal, String prefix,
			ContentAssistContext context) {
		final EObject model = context.getCurrentModel();
		if (model instanceof PinSetting) {
			// "[" passes only when the function's alternate setting defines input, output and
			// input-output together.
			if ("[".equals(proposal)) {
				final PinSetting ps = ((PinSetting) model);
				final FunctionRef funcRef = this.pinCfgHelper.getFunctionRef(ps);

				return ((funcRef != null && funcRef.getAlt() != null) && (funcRef.getAlt()
						.getInput() != null)) && (funcRef.getAlt().getOutput() != null)
						&& funcRef.getAlt().getInputOutput() != null;
			}
			// The IO keyword is always accepted inside a pin setting.
			if (this.grammar.getIOFieldsAccess()
					.getIOKeyword_0().getValue().equals(proposal)) {
				return true;
			}
			// The MUX keyword passes when the function has an MSCR_MUX register; without an
			// alternate setting it passes only if MUX fields with registers are already written.
			if (this.grammar.getMUXFieldsAccess()
					.getMUXKeyword_0().getValue().equals(proposal)) {
				final PinSetting ps = ((PinSetting) model);
				final FunctionRef muxFuncRef = this.pinCfgHelper
						.getFunctionRef(ps);
				if ((muxFuncRef != null) && (muxFuncRef.getAlt() != null)) {
					return this.hasMux(ps, muxFuncRef);
				} else {
					if ((((ps.getMuxFields() != null)
							&& (ps.getMuxFields().getReg() != null))) && true) {

						return true;
					}
					return false;
				}
			}
		} else {

			// Inside a Module, proposals are accepted or rejected by this block whenever the
			// module resolves to a package.
			if (model instanceof Module) {
				if (this.grammar.getModuleAccess()
						.getLeftCurlyBracketKeyword_2().getValue()
						.equals(proposal)) {
					return true;
				}
				if (proposal.equals("\"Comment\"")) {
					return true;
				}

				final Module module = ((Module) model);
				com.st.stellar.pinmap.pinmapDsl.Package pack = this.pinCfgHelper
						.getPack(module);

				// The direction set is built as in completeModule_Name, but matched against this
				// module's name.
				final HashSet<Direction> directions = new HashSet<Direction>();
				if (pack != null) {

					for (final Pin p : pack.getPins()) {

						final Iterable<ConfigurablePin> filtered = Iterables
								.filter(p.getPinConfigurations(),
										ConfigurablePin.class);
						for (final ConfigurablePin pinConfig : filtered) {

							final Configuration cfg = pinConfig.getRef();
							for (final FunctionRef fct : cfg.getFunctions()) {

								if (fct.getName().getPeripheralRef().getName().equals(module.getName().getName())) {
									if (fct.getAlt() == null) {
										directions
												.add(Direction.DEFAULT_INPUT);
									} else {
										com.st.stellar.pinmap.pinmapDsl.Direction _direction = fct
												.getDirection();
										if (_direction != null) {
											switch (_direction) {
											case INPUT:
												directions.add(Direction.INPUT);
												break;
											case OUTPUT:
												directions.add(Direction.OUTPUT);
												break;
											case INPUT_OR_OUTPUT:
												directions.add(Direction.INPUT);
												directions.add(Direction.OUTPUT);
												break;
											case INPUT_OUTPUT:
												directions
														.add(Direction.INPUT_OUTPUT);
												break;
											default:
												break;
											}
										}
									}
								}

							}
						}

					}

					// A proposal passes when it starts with a collected direction's literal
					// followed by a space: if INPUT is the only collected direction and its
					// literal is L, "L TXD -> PA3" passes and any other direction's text fails.
					Direction d = (IterableExtensions.findFirst(IterableExtensions.toList(directions),
							it -> proposal.startsWith(it.getLiteral() + " ")));

					return d != null;
				}

			}
		}
		// Reached for other models, other proposals in a PinSetting, and modules without a
		// package.
		return super.isValidProposal(proposal, prefix, context);
	}

	/**
	 * Tells whether the function, or a function of the same name in its configuration, uses a
	 * register with type identifier "MSCR_MUX". funcRef must have an alternate setting; with no
	 * register on it the answer is false.
	 */
	public boolean hasMux(PinSetting pin, FunctionRef funcRef) {
		final Configuration cfg = ((Configuration) funcRef.eContainer());

		RegisterType ref = funcRef.getAlt().getRef();
		if (ref != null) {
			if (funcRef.getAlt().getRef().getTypeIdentifier()
					.equals("MSCR_MUX")) {
				return true;
			}
			// Each same-named function in the configuration is expected to carry an alternate
			// setting with a register, as both are read without checks.
			for (FunctionRef fct : cfg.getFunctions()) {
				if ((fct.getName().getName().equals(funcRef.getName().getName())
						&& fct.getAlt().getRef().getTypeIdentifier()
								.equals("MSCR_MUX"))) {

					return true;
				}
			}

			return false;
		}
		return false;
	}

	/**
	 * Like hasMux, but returns the MSCR_MUX function itself: funcRef when its own register
	 * matches, else the first same-named function in its configuration whose register matches,
	 * else null.
	 */
	public FunctionRef getMuxFct(PinSetting pin, FunctionRef funcRef) {
		final Configuration cfg = ((Configuration) funcRef.eContainer());
		if ((funcRef.getAlt() != null) && (funcRef.getAlt().getRef() != null)) {
			if (funcRef.getAlt().getRef().getTypeIdentifier().equals("MSCR_MUX")) {
				return funcRef;
			}
			for (FunctionRef fct : cfg.getFunctions()) {
				if (fct.getName().getName().equals(funcRef.getName().getName())
						&& fct.getAlt().getRef().getTypeIdentifier().equals("MSCR_MUX")) {
					return fct;
				}
			}

			return null;
		}
		return null;
	}

	/**
	 * Shortens text for proposal labels: text of at most max characters is kept whole, even with
	 * line breaks; longer text is cut at its first line break, or at max characters when the first
	 * line break is at index 0 or absent, and gets "...".
	 */
	private static String ellipsis(String text, int max) {
		if (text.length() <= max) {
			return text;
		}
		// With max 25, a 40-character text "Pull enable\n..." gives "Pull enable..."; 40
		// characters with no line break give its first 25 plus "...".
		int end = text.indexOf("\n", 0);
		if (end > 0) {
			return text.substring(0, end) + "...";
		} else {
			return text.substring(0, max) + "...";
		}
	}

	/**
	 * Proposes register field names not yet assigned in a pin's IO or MUX block, then for IO
	 * blocks a template for the missing ones with default values.
	 */
	@Override
	public void completeFieldInstance_Attr(EObject model, Assignment assignment,
			ContentAssistContext context, ICompletionProposalAcceptor acceptor) {
		// When the cursor is on a field instance, climbs to its fields block so that the next
		// container is always the PinSetting.
		if (model instanceof FieldInstance) model = model.eContainer();
		final PinSetting ps = ((PinSetting) model.eContainer());
		final Module module = ((Module) ps.eContainer());

		List<FieldInstance> alreadyThere = CollectionLiterals
				.<FieldInstance> newArrayList();
		final FunctionRef funcRef = this.pinCfgHelper.getFunctionRef(ps);
		// Functions the helper marks as PI take IO fields from the SIUL function's register; other
		// functions use their own register.
		if (this.pinCfgHelper.isPI(funcRef)) {
			if (model instanceof IOFields) {
				// Both branches below propose from the SIUL function's register and then add the
				// missing-attributes template.
				boolean funcMux = funcRef.getAlt().getRef().getTypeIdentifier().contains("MUX");
				if (funcMux) {
					FunctionRef first = pinCfgHelper.siulFunction(ps);
					alreadyThere = ps.getIoFields().getReg();
					final RegisterType reg = first.getAlt().getRef();
					if (reg != null) {
						for (FieldType bf : reg.getField()) {
							// The SSS field is never offered as a name; its value is proposed
							// separately in completeValues.
							if (!bf.getName().equals("SSS")) {
								// A field already assigned (matching attribute name) is not
								// proposed again.
								FieldInstance there = IterableExtensions.<FieldInstance> findFirst(alreadyThere,
										(FieldInstance it) -> {
											return ((it.getAttr() != null) && (it.getAttr().getName() != null)
													&& it.getAttr().getName().equals(bf.getName()));
										});
								if (there == null) {
									this.qnp.getFullyQualifiedName(bf);
									final String kept = PinCfgProposalProvider.ellipsis(bf.getDescription().strip(),
											25);
									// Label shows register, field and shortened description, e.g.
									// "MSCR.PUE -> Pull enable", while only the field name is
									// inserted.
									ICompletionProposal proposal = this.createCompletionProposal(bf.getName(),
											reg.getName() + "." + bf.getName() + " -> " + kept,
											null, context);
									acceptor.accept(proposal);
								}
							}
						}
						// The missing-attributes template is offered only when the SIUL register
						// exists.
						this.addMissingFunctionsProposal(ps, module, acceptor, context);
					}
				} else {

					FunctionRef first = pinCfgHelper.siulFunction(ps);
					alreadyThere = ps.getIoFields().getReg();
					final RegisterType reg_1 = first.getAlt().getRef();
					if (reg_1 != null) {
						for (final FieldType bf_1 : reg_1.getField()) {
							if (!bf_1.getName().equals("SSS")) {
								FieldInstance there_1 = IterableExtensions.<FieldInstance> findFirst(alreadyThere,
										(FieldInstance it) -> {
											return ((it.getAttr() != null) && (it.getAttr().getName() != null)
													&& it.getAttr().getName().equals(bf_1.getName()));
										});
								if (there_1 == null) {
									this.qnp.getFullyQualifiedName(bf_1);
									final String kept_1 = PinCfgProposalProvider.ellipsis(bf_1.getDescription().strip(),
											25);
									ICompletionProposal proposal_1 = this.createCompletionProposal(bf_1.getName(),
											reg_1.getName() + "." + bf_1.getName() + " -> " + kept_1,
											null, context);
									acceptor.accept(proposal_1);
								}
							}
						}

						this.addMissingFunctionsProposal(ps, module, acceptor, context);
					}
				}
			}
			// For a PI function the MUX block lists fields of the function's own register.
			if ((ps.getMuxFields() != null) && model instanceof MUXFields) {
				alreadyThere = ps.getMuxFields().getReg();
				final RegisterType reg_2 = funcRef.getAlt().getRef();
				if (reg_2 != null) {
					for (final FieldType bf_2 : reg_2.getField()) {
						if (!bf_2.getName().equals("SSS")) {
							FieldInstance there_2 = IterableExtensions.<FieldInstance> findFirst(alreadyThere,
									(FieldInstance it) -> {
										return ((it.getAttr() != null) && (it.getAttr().getName() != null)
												&& it.getAttr().getName().equals(bf_2.getName()));
									});
							if (there_2 == null) {
								this.qnp.getFullyQualifiedName(bf_2);
								final String kept_2 = PinCfgProposalProvider.ellipsis(bf_2.getDescription().strip(),
										25);
								ICompletionProposal proposal_2 = this.createCompletionProposal(bf_2.getName(),
										reg_2.getName() + "." + bf_2.getName() + " -> " + kept_2,
										null, context);
								acceptor.accept(proposal_2);
							}
						}
					}
				}
			}
		} else if (model instanceof IOFields) {
			// IO block of a non-PI function: its own register if set, else the SIUL function's
			// register.
			if (ps.getIoFields() != null) {
				alreadyThere = ps.getIoFields().getReg();
				if ((funcRef.getAlt() != null) && (funcRef.getAlt().getRef() != null)) {
					final RegisterType reg_3 = funcRef.getAlt().getRef();
					for (final FieldType bf_3 : reg_3.getField()) {
						if (!bf_3.getName().equals("SSS")) {
							FieldInstance there_3 = IterableExtensions.<FieldInstance> findFirst(alreadyThere,
									(FieldInstance it) -> {
										return ((it.getAttr() != null) && (it.getAttr().getName() != null)
												&& it.getAttr().getName().equals(bf_3.getName()));
									});
							if (there_3 == null) {
								this.qnp.getFullyQualifiedName(bf_3);
								final String kept_3 = PinCfgProposalProvider.ellipsis(bf_3.getDescription().strip(),
										25);
								ICompletionProposal proposal_3 = this.createCompletionProposal(bf_3.getName(),
										reg_3.getName() + "." + bf_3.getName() + " -> " + kept_3,
										null, context);
								acceptor.accept(proposal_3);
							}
						}
					}

					this.addMissingFunctionsProposal(ps, module, acceptor, context);

				} else {
					// Fallback when the function has no alternate register.
					FunctionRef first = pinCfgHelper.siulFunction(ps);
					alreadyThere = ps.getIoFields().getReg();
					final RegisterType reg_1 = first.getAlt().getRef();
					if (reg_1 != null) {
						for (final FieldType bf_1 : reg_1.getField()) {
							if (!bf_1.getName().equals("SSS")) {
								FieldInstance there_1 = IterableExtensions.<FieldInstance> findFirst(alreadyThere,
										(FieldInstance it) -> {
											return ((it.getAttr() != null) && (it.getAttr().getName() != null)
													&& it.getAttr().getName().equals(bf_1.getName()));
										});
								if (there_1 == null) {
									this.qnp.getFullyQualifiedName(bf_1);
									final String kept_1 = PinCfgProposalProvider.ellipsis(bf_1.getDescription().strip(),
											25);
									ICompletionProposal proposal_1 = this.createCompletionProposal(bf_1.getName(),
											reg_1.getName() + "." + bf_1.getName() + " -> " + kept_1,
											null, context);
									acceptor.accept(proposal_1);
								}
							}
						}
					}

					// Here the template is offered even if the SIUL register is null.
					this.addMissingFunctionsProposal(ps, module, acceptor, context);

				}

			}
		} else {
			// MUX block of a non-PI function: fields come from the MSCR_MUX function found by
			// getMuxFct; without one nothing is proposed.
			if (model instanceof MUXFields) {
				if (ps.getMuxFields() != null) {
					alreadyThere = ps.getMuxFields().getReg();
					final FunctionRef funcMuxRef = this.getMuxFct(ps, funcRef);
					if (funcMuxRef != null) {
						final RegisterType reg_4 = funcMuxRef.getAlt().getRef();
						if (reg_4 != null) {
							for (final FieldType bf_4 : reg_4.getField()) {
								if (!bf_4.getName().equals("SSS")) {
									FieldInstance there_4 = IterableExtensions.<FieldInstance> findFirst(alreadyThere,
											(FieldInstance it) -> {
												return ((it.getAttr() != null) && (it.getAttr().getName() != null)
														&& it.getAttr().getName().equals(bf_4.getName()));
											});
									if (there_4 == null) {
										this.qnp.getFullyQualifiedName(bf_4);
										final String kept_4 = PinCfgProposalProvider.ellipsis(bf_4.getDescription().strip(),
												25);
										ICompletionProposal proposal_4 = this.createCompletionProposal(bf_4.getName(),
												reg_4.getName() + "." + bf_4.getName() + " -> " + kept_4,
												null, context);
										acceptor.accept(proposal_4);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Builds one proposal that inserts every attribute still missing from the pin's IO block, with
	 * its default, as "KEY = VALUE" entries sorted by key and joined by a comma, a new line and
	 * two tabs. The pin setting must have IO fields and a function reference.
	 */
	public void addMissingFunctionsProposal(PinSetting ps, Module module,
			ICompletionProposalAcceptor acceptor, ContentAssistContext context) {

		final Map<String, String> missingInstances;

		Configuration pad = ps.getPad();
		// Only assigned instances with an attribute are passed on, sorted by attribute name.
		List<FieldInstance> iofields = IterableExtensions.sortBy(
				IterableExtensions.filter(ps.getIoFields().getReg(), (FieldInstance it) -> it.getAttr() != null),
				(FieldInstance it) -> it.getAttr().getName());

		FunctionRef functionRef = this.pinCfgHelper.getFunctionRef(ps);
		// The helper returns attribute name to default value for entries not in iofields.
		missingInstances = this.pinCfgHelper.getDefaultFieldInstances(module, pad, functionRef.getName().getName(),
				IterableExtensions.toList(
						iofields));

		String registers = "";
		List<Entry<String, String>> _list = IterableExtensions.<Entry<String, String>> toList(missingInstances.entrySet());
		// Sorting by key makes the inserted text independent of the map's iteration order.
		Collections.<Entry<String, String>> sort(_list, new Comparator<Entry<String, String>>() {
			@Override
			public int compare(Entry<String, String> o1, Entry<String, String> o2) {
				return o1.getKey().compareTo(o2.getKey());
			}
		});
		// Entries {PUE=0, OBE=1} yield "OBE = 1,", a new line, two tabs, then "PUE = 0".
		for (final Entry<String, String> instance : _list) {
			if (registers.length() > 0) {
				registers += ",\n" + "\t\t";
			}
			registers += instance.getKey() + " = " + instance.getValue();
		}
		// With nothing missing no proposal is made.
		if (!registers.isEmpty()) {
			ICompletionProposal proposal = this.createCompletionProposal(registers,
					"-- Add missing attributes with their default values", null,
					context);
			acceptor.accept(proposal);
		}
	}

	/**
	 * The model must be a FieldInstance whose attribute is set.
	 */
	@Override
	public void completeFieldInstance_Value(EObject model, Assignment assignment,
			ContentAssistContext context, ICompletionProposalAcceptor acceptor) {
		this.completeValues((FieldInstance) model, context, acceptor);
	}

	/**
	 * Proposes quoted values for a field: each enumerated value with its shortened description, or
	 * for SSS the single value taken from the function's alternate setting.
	 */
	public void completeValues(FieldInstance regInstance, ContentAssistContext context,
			ICompletionProposalAcceptor acceptor) {
		final FieldType field = regInstance.getAttr();
		if (field.getEnumeratedValues() != null) {
			for (final EnumeratedValueType enumeratedValue : field.getEnumeratedValues().getEnumeratedValue()) {
				final String value = enumeratedValue.getValue();
				final String desc = enumeratedValue.getDescription();
				// When an enumerated value has no description, the label repeats the value.
				final String kept = desc != null ? PinCfgProposalProvider.ellipsis(desc.strip(), 25) : value;
				acceptor.accept(this.createCompletionProposal(("\"" + value) + "\"",
						(("\"" + value) + "\"" + " -> ") +
								kept,
						null, context));
			}
		} else {
			// Non-enumerated fields other than SSS get no proposals.
			if (field.getName() != null && field.getName().equals("SSS")) {
				// The field instance sits in a fields block inside the PinSetting, hence two
				// containers up.
				final PinSetting ps = ((PinSetting) regInstance.eContainer().eContainer());
				final PinProperties pp = ps.getConfig();
				FunctionRef functionRef = this.pinCfgHelper.getFunctionRef(ps);
				// Long.toHexString gives lowercase digits without padding, so an SSS of 12 becomes
				// "0xc", inserted as "\"0xc\"".
				final String value_1 = "0x" + Long.toHexString(functionRef.getAlt().getSss());
				final String desc_1 = "The only possible value for function: " + pp.getAlt().getName();

				acceptor.accept(this.createCompletionProposal(("\"" + value_1) + "\"",
						(("\"" + value_1) + "\"" + " -> ") +
								desc_1,
						null, context));

			}
		}
	}

	/**
	 * Proposes complete pin settings for each function of the module's peripheral not yet used in
	 * the module, once per direction compatible with it. Each template holds direction, function,
	 * pad, pin name and an IO block with every attribute at its default.
	 */
	public void complete_PinSetting(final Module module, RuleCall ruleCall,
			ContentAssistContext context, ICompletionProposalAcceptor acceptor) {

		// All Direction values are tried, so one function can give several proposals.
		final List<Direction> directions = CollectionLiterals
				.<Direction> newArrayList(Direction.values());
		final com.st.stellar.pinmap.pinmapDsl.Package pack = this.pinCfgHelper
				.getPack(module);
		if (pack != null) {

			// Names of functions already used by the module's pins; those functions are skipped.
			List<String> map = ListExtensions.<PinSetting, String> map(module.getPins(),
					(PinSetting it) -> PinCfgHelper.functionName(it));
			for (final Pin p : pack.getPins()) {

				for (final PinConfig pinConfig : p.getPinConfigurations()) {
					if (pinConfig instanceof ConfigurablePin) {

						final Configuration cfg = ((ConfigurablePin) pinConfig).getRef();
						for (final FunctionRef fct : cfg.getFunctions()) {
							if (!map.contains(fct.getName().getName())) {
								for (final Direction direction : directions) {

									if (com.st.stellar.pinmap.validation.PinCfgValidator
											.directionsAreCompatible(fct.getDirection(), direction)) {
										if ((fct.getName().getPeripheralRef() != null) &&
												(module.getName().getName().equals(fct.getName().getPeripheralRef().getName()))) {

											final String directionStr = direction.getLiteral();
											final String name = fct.getName().getName();
											final String pinName = "Pin_" + name;

											// Passing an empty list asks the helper for defaults
											// of every attribute of this function on this pad.
											Map<String, String> missingInstances = this.pinCfgHelper.getDefaultFieldInstances(module, cfg,
													fct.getName().getName(), Collections.unmodifiableList(CollectionLiterals
															.<FieldInstance> newArrayList()));
											String registers = "";
											List<Entry<String, String>> _list = IterableExtensions
													.<Entry<String, String>> toList(missingInstances.entrySet());
											Collections.<Entry<String, String>> sort(_list, new Comparator<Entry<String, String>>() {
												@Override
												public int compare(Entry<String, String> o1, Entry<String, String> o2) {
													return o1.getKey().compareTo(o2.getKey());
												}
											});
											// Same sorted, comma-and-new-line joining as
											// addMissingFunctionsProposal.
											for (final Entry<String, String> instance : _list) {
												if (registers.length() > 0) {
													registers += ",\n" + "\t\t";
												}
												StringConcatenation _builder = new StringConcatenation();
												_builder.append(instance.getKey());
												_builder.append(" = ");
												_builder.append(instance.getValue());
												registers += _builder;
											}

											// With direction D, function "TXD", pad "PA3" and
											// registers R the text is "D TXD -> PA3 as Pin_TXD",
											// then tab "IO", then two tabs and R, a tab line and
											// ";".
											final String proposal = NLS
													.bind("{0} {1} -> {2} as {3}\n" + "\t" + "IO\n\t\t{4}\n" + "\t\n" + ";",
															CollectionLiterals
																	.newArrayList(directionStr, name, cfg.getName(), pinName, registers)
																	.toArray());
											// Label reads e.g. "D TXD on pad: PA3".
											acceptor.accept(createCompletionProposal(proposal, directionStr + " " + name + " on pad: " + cfg.getName(),
													null, context));
										}
									}
								}

							}
						}
					}
				}

			}
		}
	}

	/**
	 * Generic entry point; the model must be a Module, cast before delegating to the typed
	 * overload.
	 */
	@Override
	public void complete_PinSetting(EObject model, RuleCall ruleCall,
			ContentAssistContext context, ICompletionProposalAcceptor acceptor) {
		this.complete_PinSetting((Module) model, ruleCall, context, acceptor);
	}
}
