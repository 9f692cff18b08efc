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
import com.st.stellar.pinmap.pinmapDsl.Function;
import com.st.stellar.pinmap.pinmapDsl.FunctionRef;
import com.st.stellar.pinmap.pinmapDsl.Peripheral;
import com.st.stellar.pinmap.pinmapDsl.Pin;
import com.st.stellar.pinmap.pinmapDsl.PinConfig;
import com.st.stellar.pinmap.pinmapDsl.RegisterConfig;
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
import java.util.Set;

import org.eclipse.emf.common.util.EList;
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
import org.spiritconsorsium.xml.spiritmodel.Spirit.EnumeratedValuesType;
import org.spiritconsorsium.xml.spiritmodel.Spirit.FieldType;
import org.spiritconsorsium.xml.spiritmodel.Spirit.RegisterType;

public class PinCfgProposalProvider extends AbstractPinCfgProposalProvider {

	@Inject
	private IQualifiedNameProvider qnp;

	@Inject
	@Extension
	private com.st.stellar.pinmap.helpers.PinCfgHelper pinCfgHelper;

	@Inject
	private PinCfgGrammarAccess grammar;

	@Override
	public void completeInclude_ImportURI(EObject model, Assignment assignment,
			ContentAssistContext context, ICompletionProposalAcceptor acceptor) {
		try {
			final List<URI> local = ModelProvider.getInstance()
					.getLocalModels(model.eResource(),
							CollectionLiterals.newArrayList("pinmap"));
			for (URI u : local) {
				InputOutput.<String>println(u.toString());
				String _uRI = u.toString();
				String _decode = URLDecoder.decode(_uRI, "UTF-8");
				acceptor.accept(createCompletionProposal(
						("\"" + _decode) + "\"", _decode, null, context));
			}

			final Collection<URI> models = this.getModels(model, "pinmap");
			for (final URI m : models) {
				String _uRI_1 = m.toString();
				final String uri = URLDecoder.decode(_uRI_1, "UTF-8");
				acceptor.accept(createCompletionProposal(
						("\"" + uri) + "\"", uri, null, context));
			}
		}
		catch (Throwable _e) {
			throw Exceptions.sneakyThrow(_e);
		}
	}

	public Collection<URI> getModels(EObject model, String ext) {
		ArrayList<URI> result = null;
		ArrayList<URI> _newArrayList = CollectionLiterals.<URI>newArrayList();
		final ArrayList<URI> list = _newArrayList;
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

		result = list;
		return result;
	}

	@Override
	public void completeIncludeBoard_ImportURI(EObject model,
			Assignment assignment, ContentAssistContext context,
			ICompletionProposalAcceptor acceptor) {
		try {
			final Collection<URI> models = this.getModels(model, "board");
			for (final URI m : models) {
				{
					String _uRI = m.toString();
					String _decode = URLDecoder.decode(_uRI, "UTF-8");
					String _plus = ("\"" + _decode);
					String _plus_1 = (_plus + "\"");
					acceptor.accept(createCompletionProposal(_plus_1, _decode,
							null, context));
				}
			}

			final List<URI> local = ModelProvider.getInstance()
					.getLocalModels(model.eResource(),
							CollectionLiterals.newArrayList("board"));
			for (final URI l : local) {
				{
					String _uRI = l.toString();
					String _decode = URLDecoder.decode(_uRI, "UTF-8");
					String _plus = ("\"" + _decode);
					String _plus_1 = (_plus + "\"");
					acceptor.accept(createCompletionProposal(_plus_1, _decode,
							null, context));
				}
			}
		}
		catch (Throwable _e) {
			throw Exceptions.sneakyThrow(_e);
		}
	}

	@Override
	public void completePinProperties_Alt(EObject model, Assignment assignment,
			ContentAssistContext context, ICompletionProposalAcceptor acceptor) {
		final PinProperties pinProperties = ((PinProperties) model);

		final Direction direction = pinProperties.getDirection();
		final EObject container = pinProperties.eContainer();
		final PinSetting pinSetting = ((PinSetting) container);
		final EObject moduleContainer = pinSetting.eContainer();
		final Module module = ((Module) moduleContainer);

		final com.st.stellar.pinmap.pinmapDsl.Package pack = this.pinCfgHelper
				.getPack(module);

		if (pack != null) {

			for (final Pin p : pack.getPins()) {

				for (final PinConfig pinConfig : p.getPinConfigurations()) {

					if (pinConfig instanceof ConfigurablePin) {

						final Configuration cfg = ((ConfigurablePin) pinConfig)
								.getRef();

						for (final FunctionRef fct : cfg.getFunctions()) {

							if (com.st.stellar.pinmap.validation.PinCfgValidator
									.directionsAreCompatible(
											fct.getDirection(), direction)) {
								if ((module.getName().getName()).equals(fct
										.getName().getPeripheralRef().getName())) {

									String _name = fct.getName().getName();
									String _plus = ("Pin_" + _name);
									final String pinName = _plus;
									this.pinCfgHelper
											.getRegInstances(pinProperties);

									String _name_1 = fct.getName().getName();
									String _plus_1 = (_name_1 + " on ");
									String _name_2 = cfg.getName();
									String _plus_2 = (_plus_1 + _name_2);

									final String fullName = _plus_2;

									final String proposal = NLS.bind(
											"{0} -> {1} as {2}\n" + "\t" + ";",
											CollectionLiterals.newArrayList(
													_name, cfg.getName(), pinName).toArray());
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

	@Override
	public void completePinSetting_Name(EObject model, Assignment assignment,
			ContentAssistContext context, ICompletionProposalAcceptor acceptor) {
		final PinSetting pinSetting = ((PinSetting) model);
		final PinProperties config = pinSetting.getConfig();
		if (config == null) {
			super.completePinSetting_Name(model, assignment, context, acceptor);
		} else {
			String _name = pinSetting.getConfig().getAlt().getName();
			String _plus = ("Pad_" + _name);
			final String nameFct = _plus;
			acceptor.accept(createCompletionProposal(nameFct, nameFct, null,
					context));
			String _name_1 = pinSetting.getPad().getName();
			String _plus_1 = ("Pad_" + _name_1);
			final String namePin = _plus_1;
			acceptor.accept(createCompletionProposal(namePin, namePin, null,
					context));
		}
	}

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
				completeModule_Name(pack, assignment, context, acceptor);

			}

		} else if (model instanceof Board) {
			com.st.stellar.pinmap.pinmapDsl.Package pack = ((Board) model)
					.getPackage();
			completeModule_Name(pack, assignment, context, acceptor);
		}

	}

	public void completeModule_Name(
			final com.st.stellar.pinmap.pinmapDsl.Package pack,
			Assignment assignment, ContentAssistContext context,
			ICompletionProposalAcceptor acceptor) {
		final EObject container = pack == null ? null : pack.eContainer();
		final Family family = ((Family) container);

		if (family != null) {
			for (final Peripheral module : family.getPeripherals()) {
				final HashSet<Direction> directions = new HashSet<Direction>();

				if (pack != null) {

					for (final Pin p : pack.getPins()) {
						final Iterable<ConfigurablePin> filtered = Iterables
								.filter(p.getPinConfigurations(),
										ConfigurablePin.class);
						for (final ConfigurablePin pinConfig : filtered) {

							final Configuration cfg = pinConfig.getRef();
							for (final FunctionRef fct : cfg.getFunctions()) {

								if (((fct.getName().getPeripheralRef()
										.getName() != null) && fct.getName()
										.getPeripheralRef().getName()
										.equals(module.getName()))) {
									RegisterConfig _alt = fct.getAlt();
									boolean _tripleEquals = (_alt == null);
									if (_tripleEquals) {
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
					int _size = directions.size();
					boolean _greaterThan = (_size > 0);
					if (_greaterThan) {
						StringConcatenation _builder = new StringConcatenation();
						String _name = module.getName();
						_builder.append(_name);
						_builder.append(" {");
						_builder.newLineIfNotEmpty();
						String _string = _builder.toString();
						acceptor.accept(createCompletionProposal(_string,
								module.getName(), null, context));
					}
				}
			}
		}
	}

	@Override
	public void completePinSetting_Pad(EObject model, Assignment assignment,
			ContentAssistContext context, ICompletionProposalAcceptor acceptor) {

		PinSetting pinSetting = (PinSetting) model;
		EObject _container = model.eContainer();
		final Module module = ((Module) _container);
		final com.st.stellar.pinmap.pinmapDsl.Package pack = this.pinCfgHelper
				.getPack(module);
		if (pack == null) {
			return;
		}
		EObject _eContainer = pack.eContainer();
		final Family family = ((Family) _eContainer);

		String fname = this.functionName(pinSetting.getConfig());
		if (family != null) {

			String moduleName = module.getName().getName();
			for (final Pin p : pack.getPins()) {
				for (final ConfigurablePin pinConfig : Iterables.filter(
						p.getPinConfigurations(), ConfigurablePin.class)) {
					Iterable<FunctionRef> filter =
							IterableExtensions.filter(pinConfig.getRef().getFunctions(),
									it -> it.getName().getPeripheralRef().getName().equals(moduleName));
					for (final FunctionRef fct : filter) {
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

	public String functionName(PinProperties properties) {
		Object result = null;
		final Function _alt = properties.getAlt();
		final boolean _tripleNotEquals = (_alt != null);
		if (_tripleNotEquals) {
			final Function fr = properties.getAlt();
			return fr.getName();
		}
		result = null;
		return (String) result;
	}

	@Override
	protected boolean isValidProposal(String proposal, String prefix,
			ContentAssistContext context) {
		final EObject model = context.getCurrentModel();
		if (model instanceof PinSetting) {
			boolean _equals = "[".equals(proposal);
			if (_equals) {
				final PinSetting ps = ((PinSetting) model);
				final FunctionRef funcRef = this.pinCfgHelper.getFunctionRef(ps);

				return ((funcRef != null && funcRef.getAlt() != null) && (funcRef.getAlt()
						.getInput() != null)) && (funcRef.getAlt().getOutput() != null)
						&& funcRef.getAlt().getInputOutput() != null;
			}
			boolean _equals_1 = this.grammar.getIOFieldsAccess()
					.getIOKeyword_0().getValue().equals(proposal);
			if (_equals_1) {

				final PinSetting ps_1 = ((PinSetting) model);
				return true;
			}
			boolean _equals_2 = this.grammar.getMUXFieldsAccess()
					.getMUXKeyword_0().getValue().equals(proposal);
			if (_equals_2) {
				final PinSetting ps_2 = ((PinSetting) model);
				final FunctionRef muxFuncRef = this.pinCfgHelper
						.getFunctionRef(ps_2);
				if ((muxFuncRef != null) && (muxFuncRef.getAlt() != null)) {
					return this.hasMux(ps_2, muxFuncRef);
				} else {
					if ((((ps_2.getMuxFields() != null)
							&& (ps_2.getMuxFields().getReg() != null))) && true) {

						return true;
					}
					return false;
				}
			}
		} else {

			if (model instanceof Module) {
				boolean _equals_3 = this.grammar.getModuleAccess()
						.getLeftCurlyBracketKeyword_2().getValue()
						.equals(proposal);
				if (_equals_3) {
					return true;
				}
				boolean _equals_4 = proposal.equals("\"Comment\"");
				if (_equals_4) {
					return true;
				}

				final Module module = ((Module) model);
				com.st.stellar.pinmap.pinmapDsl.Package pack = this.pinCfgHelper
						.getPack(module);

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
									RegisterConfig _alt = fct.getAlt();
									boolean _tripleEquals = (_alt == null);
									if (_tripleEquals) {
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

					Direction d = (IterableExtensions.findFirst(IterableExtensions.toList(directions),
							it -> proposal.startsWith(it.getLiteral() + " ")));

					return d != null;
				}

			}
		}
		return super.isValidProposal(proposal, prefix, context);
	}

	public boolean hasMux(PinSetting pin, FunctionRef funcRef) {
		boolean result = false;
		final EObject _eContainer = funcRef.eContainer();
		final Configuration cfg = ((Configuration) _eContainer);

		RegisterType ref = funcRef.getAlt().getRef();
		boolean _tripleNotEquals = (ref != null);
		if (_tripleNotEquals) {
			boolean _equals = funcRef.getAlt().getRef().getTypeIdentifier()
					.equals("MSCR_MUX");
			if (_equals) {
				return true;
			}
			final EList<FunctionRef> function = cfg.getFunctions();
			for (FunctionRef fct : function) {
				if ((fct.getName().getName().equals(funcRef.getName().getName())
						&& fct.getAlt().getRef().getTypeIdentifier()
								.equals("MSCR_MUX"))) {

					return true;
				}
			}

			return false;
		}
		result = false;
		return result;
	}

	public FunctionRef getMuxFct(PinSetting pin, FunctionRef funcRef) {
		Object result = null;
		final EObject _eContainer = funcRef.eContainer();
		final Configuration cfg = ((Configuration) _eContainer);
		if ((funcRef.getAlt() != null) && (funcRef.getAlt().getRef() != null)) {
			if (funcRef.getAlt().getRef().getTypeIdentifier().equals("MSCR_MUX")) {
				return funcRef;
			}
			final EList<FunctionRef> function = cfg.getFunctions();
			for (FunctionRef fct : function) {
				if (fct.getName().getName().equals(funcRef.getName().getName())
						&& fct.getAlt().getRef().getTypeIdentifier().equals("MSCR_MUX")) {
					return fct;
				}
			}

			return null;
		}
		result = null;
		return (FunctionRef) result;
	}

	private static String ellipsis(String text, int max) {
		String result = null;
		int _length = text.length();
		boolean _lessEqualsThan = (_length <= max);
		if (_lessEqualsThan) {
			return text;
		}
		int end = text.indexOf("\n", 0);
		String _xifexpression = null;
		if (end > 0) {
			String _substring = text.substring(0, end);
			_xifexpression = (_substring + "...");
		} else {
			String _substring_1 = text.substring(0, max);
			_xifexpression = (_substring_1 + "...");
		}
		result = _xifexpression;
		return result;
	}

	@Override
	public void completeFieldInstance_Attr(EObject model, Assignment assignment,
			ContentAssistContext context, ICompletionProposalAcceptor acceptor) {
		if (model instanceof FieldInstance) model = model.eContainer();
		final EObject _eContainer = model.eContainer();
		final PinSetting ps = ((PinSetting) _eContainer);
		final EObject _eContainer_1 = ps.eContainer();
		final Module module = ((Module) _eContainer_1);

		List<FieldInstance> alreadyThere = CollectionLiterals
				.<FieldInstance> newArrayList();
		final FunctionRef funcRef = this.pinCfgHelper.getFunctionRef(ps);
		boolean _isPI = this.pinCfgHelper.isPI(funcRef);
		if (_isPI) {
			if (model instanceof IOFields) {
				boolean funcMux = funcRef.getAlt().getRef().getTypeIdentifier().contains("MUX");
				if (funcMux) {
					FunctionRef first = pinCfgHelper.siulFunction(ps);
					alreadyThere = ps.getIoFields().getReg();
					RegisterConfig _alt = first.getAlt();
					RegisterType _ref = _alt.getRef();
					final RegisterType reg = _ref;
					if (reg != null) {
						EList<FieldType> _field = reg.getField();
						for (FieldType bf : _field) {
							boolean _equals = bf.getName().equals("SSS");
							boolean _not = (!_equals);
							if (_not) {
								FieldInstance there = IterableExtensions.<FieldInstance> findFirst(alreadyThere,
										(FieldInstance it) -> {
											return ((it.getAttr() != null) && (it.getAttr().getName() != null)
													&& it.getAttr().getName().equals(bf.getName()));
										});
								if (there == null) {
									this.qnp.getFullyQualifiedName(bf);
									String _strip = bf.getDescription().strip();
									final String kept = PinCfgProposalProvider.ellipsis(_strip,
											25);
									String _name = bf.getName();
									String _name_1 = reg.getName();
									String _plus = (_name_1 + ".");
									String _name_2 = bf.getName();
									String _plus_1 = (_plus + _name_2);
									String _plus_2 = (_plus_1 + " -> ");
									String _plus_3 = (_plus_2 + kept);
									ICompletionProposal proposal = this.createCompletionProposal(_name, _plus_3,
											null, context);
									acceptor.accept(proposal);
								}
							}
						}
						this.addMissingFunctionsProposal(ps, module, acceptor, context);
					}
				} else {

					FunctionRef first = pinCfgHelper.siulFunction(ps);
					alreadyThere = ps.getIoFields().getReg();
					RegisterConfig _alt_1 = first.getAlt();
					RegisterType _ref_1 = _alt_1.getRef();
					final RegisterType reg_1 = _ref_1;
					if (reg_1 != null) {
						EList<FieldType> _field_1 = reg_1.getField();
						for (final FieldType bf_1 : _field_1) {
							boolean _equals_1 = bf_1.getName().equals("SSS");
							boolean _not_1 = (!_equals_1);
							if (_not_1) {
								FieldInstance there_1 = IterableExtensions.<FieldInstance> findFirst(alreadyThere,
										(FieldInstance it) -> {
											return ((it.getAttr() != null) && (it.getAttr().getName() != null)
													&& it.getAttr().getName().equals(bf_1.getName()));
										});
								if (there_1 == null) {
									this.qnp.getFullyQualifiedName(bf_1);
									String _strip_1 = bf_1.getDescription().strip();
									final String kept_1 = PinCfgProposalProvider.ellipsis(_strip_1,
											25);
									String _name_3 = bf_1.getName();
									String _name_4 = reg_1.getName();
									String _plus_4 = (_name_4 + ".");
									String _name_5 = bf_1.getName();
									String _plus_5 = (_plus_4 + _name_5);
									String _plus_6 = (_plus_5 + " -> ");
									String _plus_7 = (_plus_6 + kept_1);
									ICompletionProposal proposal_1 = this.createCompletionProposal(_name_3, _plus_7,
											null, context);
									acceptor.accept(proposal_1);
								}
							}
						}

						this.addMissingFunctionsProposal(ps, module, acceptor, context);
					}
				}
			}
			MUXFields _muxFields = ps.getMuxFields();
			boolean _tripleNotEquals = (_muxFields != null) && model instanceof MUXFields;
			if (_tripleNotEquals) {
				alreadyThere = ps.getMuxFields().getReg();
				RegisterConfig _alt_2 = funcRef.getAlt();
				RegisterType _ref_2 = _alt_2.getRef();
				final RegisterType reg_2 = _ref_2;
				if (reg_2 != null) {
					EList<FieldType> _field_2 = reg_2.getField();
					for (final FieldType bf_2 : _field_2) {
						boolean _equals_2 = bf_2.getName().equals("SSS");
						boolean _not_2 = (!_equals_2);
						if (_not_2) {
							FieldInstance there_2 = IterableExtensions.<FieldInstance> findFirst(alreadyThere,
									(FieldInstance it) -> {
										return ((it.getAttr() != null) && (it.getAttr().getName() != null)
												&& it.getAttr().getName().equals(bf_2.getName()));
									});
							if (there_2 == null) {
								this.qnp.getFullyQualifiedName(bf_2);
								String _strip_2 = bf_2.getDescription().strip();
								final String kept_2 = PinCfgProposalProvider.ellipsis(_strip_2,
										25);
								String _name_6 = bf_2.getName();
								String _name_7 = reg_2.getName();
								String _plus_8 = (_name_7 + ".");
								String _name_8 = bf_2.getName();
								String _plus_9 = (_plus_8 + _name_8);
								String _plus_10 = (_plus_9 + " -> ");
								String _plus_11 = (_plus_10 + kept_2);
								ICompletionProposal proposal_2 = this.createCompletionProposal(_name_6, _plus_11,
										null, context);
								acceptor.accept(proposal_2);
							}
						}
					}
				}
			}
		} else if (model instanceof IOFields) {
			if (ps.getIoFields() != null) {
				alreadyThere = ps.getIoFields().getReg();
				if ((funcRef.getAlt() != null) && (funcRef.getAlt().getRef() != null)) {
					final RegisterType reg_3 = funcRef.getAlt().getRef();
					EList<FieldType> _field_3 = reg_3.getField();
					for (final FieldType bf_3 : _field_3) {
						boolean _equals_3 = bf_3.getName().equals("SSS");
						boolean _not_3 = (!_equals_3);
						if (_not_3) {
							FieldInstance there_3 = IterableExtensions.<FieldInstance> findFirst(alreadyThere,
									(FieldInstance it) -> {
										return ((it.getAttr() != null) && (it.getAttr().getName() != null)
												&& it.getAttr().getName().equals(bf_3.getName()));
									});
							if (there_3 == null) {
								this.qnp.getFullyQualifiedName(bf_3);
								String _strip_3 = bf_3.getDescription().strip();
								final String kept_3 = PinCfgProposalProvider.ellipsis(_strip_3,
										25);
								String _name_9 = bf_3.getName();
								String _name_10 = reg_3.getName();
								String _plus_12 = (_name_10 + ".");
								String _name_11 = bf_3.getName();
								String _plus_13 = (_plus_12 + _name_11);
								String _plus_14 = (_plus_13 + " -> ");
								String _plus_15 = (_plus_14 + kept_3);
								ICompletionProposal proposal_3 = this.createCompletionProposal(_name_9, _plus_15,
										null, context);
								acceptor.accept(proposal_3);
							}
						}
					}

					this.addMissingFunctionsProposal(ps, module, acceptor, context);

				} else {
					FunctionRef first = pinCfgHelper.siulFunction(ps);
					alreadyThere = ps.getIoFields().getReg();
					RegisterConfig _alt_1 = first.getAlt();
					RegisterType _ref_1 = _alt_1.getRef();
					final RegisterType reg_1 = _ref_1;
					if (reg_1 != null) {
						EList<FieldType> _field_1 = reg_1.getField();
						for (final FieldType bf_1 : _field_1) {
							boolean _equals_1 = bf_1.getName().equals("SSS");
							boolean _not_1 = (!_equals_1);
							if (_not_1) {
								FieldInstance there_1 = IterableExtensions.<FieldInstance> findFirst(alreadyThere,
										(FieldInstance it) -> {
											return ((it.getAttr() != null) && (it.getAttr().getName() != null)
													&& it.getAttr().getName().equals(bf_1.getName()));
										});
								if (there_1 == null) {
									this.qnp.getFullyQualifiedName(bf_1);
									String _strip_1 = bf_1.getDescription().strip();
									final String kept_1 = PinCfgProposalProvider.ellipsis(_strip_1,
											25);
									String _name_3 = bf_1.getName();
									String _name_4 = reg_1.getName();
									String _plus_4 = (_name_4 + ".");
									String _name_5 = bf_1.getName();
									String _plus_5 = (_plus_4 + _name_5);
									String _plus_6 = (_plus_5 + " -> ");
									String _plus_7 = (_plus_6 + kept_1);
									ICompletionProposal proposal_1 = this.createCompletionProposal(_name_3, _plus_7,
											null, context);
									acceptor.accept(proposal_1);
								}
							}
						}
					}

					this.addMissingFunctionsProposal(ps, module, acceptor, context);

				}

			}
		} else {
			if (model instanceof MUXFields) {
				if (ps.getMuxFields() != null) {
					alreadyThere = ps.getMuxFields().getReg();
					final FunctionRef funcMuxRef = this.getMuxFct(ps, funcRef);
					if (funcMuxRef != null) {
						RegisterConfig _alt_2 = funcMuxRef.getAlt();
						RegisterType _ref_2 = _alt_2.getRef();
						final RegisterType reg_4 = _ref_2;
						if (reg_4 != null) {
							EList<FieldType> _field_4 = reg_4.getField();
							for (final FieldType bf_4 : _field_4) {
								boolean _equals_4 = bf_4.getName().equals("SSS");
								boolean _not_4 = (!_equals_4);
								if (_not_4) {
									FieldInstance there_4 = IterableExtensions.<FieldInstance> findFirst(alreadyThere,
											(FieldInstance it) -> {
												return ((it.getAttr() != null) && (it.getAttr().getName() != null)
														&& it.getAttr().getName().equals(bf_4.getName()));
											});
									if (there_4 == null) {
										this.qnp.getFullyQualifiedName(bf_4);
										String _strip_4 = bf_4.getDescription().strip();
										final String kept_4 = PinCfgProposalProvider.ellipsis(_strip_4,
												25);
										String _name_12 = bf_4.getName();
										String _name_13 = reg_4.getName();
										String _plus_16 = (_name_13 + ".");
										String _name_14 = bf_4.getName();
										String _plus_17 = (_plus_16 + _name_14);
										String _plus_18 = (_plus_17 + " -> ");
										String _plus_19 = (_plus_18 + kept_4);
										ICompletionProposal proposal_4 = this.createCompletionProposal(_name_12,
												_plus_19, null, context);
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

	public void addMissingFunctionsProposal(PinSetting ps, Module module,
			ICompletionProposalAcceptor acceptor, ContentAssistContext context) {

		final Map<String, String> missingInstances;

		Configuration pad = ps.getPad();
		List<FieldInstance> iofields = IterableExtensions.sortBy(
				IterableExtensions.filter(ps.getIoFields().getReg(), (FieldInstance it) -> it.getAttr() != null),
				(FieldInstance it) -> it.getAttr().getName());

		FunctionRef functionRef = this.pinCfgHelper.getFunctionRef(ps);
		missingInstances = this.pinCfgHelper.getDefaultFieldInstances(module, pad, functionRef.getName().getName(),
				IterableExtensions.toList(
						iofields));

		String registers = "";
		Set<Entry<String, String>> _entrySet = missingInstances.entrySet();
		List<Entry<String, String>> _list = IterableExtensions.<Entry<String, String>> toList(_entrySet);
		Collections.<Entry<String, String>> sort(_list, new Comparator<Entry<String, String>>() {
			@Override
			public int compare(Entry<String, String> o1, Entry<String, String> o2) {
				return o1.getKey().compareTo(o2.getKey());
			}
		});
		for (final Entry<String, String> instance : _list) {
			{
				int _length = registers.length();
				boolean _greaterThan = (_length > 0);
				if (_greaterThan) {
					String _registers = registers;
					registers = (_registers + (",\n" + "\t\t"));
				}
				String _registers_1 = registers;
				String _key = instance.getKey();
				String _plus = (_key + " = ");
				String _value = instance.getValue();
				String _plus_1 = (_plus + _value);
				registers = (_registers_1 + _plus_1);
			}
		}
		boolean _isEmpty = registers.isEmpty();
		boolean _not = (!_isEmpty);
		if (_not) {
			ICompletionProposal proposal = this.createCompletionProposal(registers,
					"-- Add missing attributes with their default values", null,
					context);
			acceptor.accept(proposal);
		}
	}

	@Override
	public void completeFieldInstance_Value(EObject model, Assignment assignment,
			ContentAssistContext context, ICompletionProposalAcceptor acceptor) {
		FieldInstance regInstance = ((FieldInstance) model);
		this.completeValues(regInstance, context, acceptor);
	}

	public void completeValues(FieldInstance regInstance, ContentAssistContext context,
			ICompletionProposalAcceptor acceptor) {
		FieldType _attr = regInstance.getAttr();
		final FieldType field = _attr;
		EnumeratedValuesType _enumeratedValues = field.getEnumeratedValues();
		boolean _tripleNotEquals = (_enumeratedValues != null);
		if (_tripleNotEquals) {
			EList<EnumeratedValueType> _enumeratedValue = field.getEnumeratedValues().getEnumeratedValue();
			for (final EnumeratedValueType enum_ : _enumeratedValue) {
				String _value = enum_.getValue();
				final String value = _value;
				String _description = enum_.getDescription();
				final String desc = _description;
				String _xifexpression = null;
				if (desc != null) {
					_xifexpression = PinCfgProposalProvider.ellipsis(desc.strip(), 25);
				} else {
					_xifexpression = value;
				}
				final String kept = _xifexpression;
				acceptor.accept(this.createCompletionProposal(("\"" + value) + "\"",
						(("\"" + value) + "\"" + " -> ") +
								kept,
						null, context));
			}
		} else {
			if (field.getName() != null && field.getName().equals("SSS")) {
				final EObject _eContainer = regInstance.eContainer().eContainer();
				final PinSetting ps = ((PinSetting) _eContainer);
				PinProperties _config = ps.getConfig();
				final PinProperties pp = _config;
				FunctionRef functionRef = this.pinCfgHelper.getFunctionRef(ps);
				long _sss = functionRef.getAlt().getSss();
				String _hexString = Long.toHexString(_sss);
				final String value_1 = "0x" + _hexString;
				String _name = pp.getAlt().getName();
				final String desc_1 = "The only possible value for function: " + _name;

				acceptor.accept(this.createCompletionProposal(("\"" + value_1) + "\"",
						(("\"" + value_1) + "\"" + " -> ") +
								desc_1,
						null, context));

			}
		}
	}

	public void complete_PinSetting(final Module module, RuleCall ruleCall,
			ContentAssistContext context, ICompletionProposalAcceptor acceptor) {

		final List<Direction> directions = CollectionLiterals
				.<Direction> newArrayList(Direction.values());
		final com.st.stellar.pinmap.pinmapDsl.Package pack = this.pinCfgHelper
				.getPack(module);
		if (pack != null) {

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
											String _name = fct.getName().getName();
											String _plus = ("Pin_" + _name);
											final String pinName = _plus;

											Map<String, String> missingInstances = this.pinCfgHelper.getDefaultFieldInstances(module, cfg,
													fct.getName().getName(), Collections.unmodifiableList(CollectionLiterals
															.<FieldInstance> newArrayList()));
											String registers = "";
											Set<Entry<String, String>> _entrySet = missingInstances.entrySet();
											List<Entry<String, String>> _list = IterableExtensions
													.<Entry<String, String>> toList(_entrySet);
											Collections.<Entry<String, String>> sort(_list, new Comparator<Entry<String, String>>() {
												@Override
												public int compare(Entry<String, String> o1, Entry<String, String> o2) {
													return o1.getKey().compareTo(o2.getKey());
												}
											});
											for (final Entry<String, String> instance : _list) {
												{
													int _length = registers.length();
													boolean _greaterThan = (_length > 0);
													if (_greaterThan) {
														String _registers = registers;
														registers = (_registers + (",\n" + "\t\t"));
													}
													String _registers_1 = registers;
													StringConcatenation _builder = new StringConcatenation();
													String _key = instance.getKey();
													_builder.append(_key);
													_builder.append(" = ");
													String _value = instance.getValue();
													_builder.append(_value);
													registers = (_registers_1 + _builder);
												}
											}

											final String proposal = NLS
													.bind("{0} {1} -> {2} as {3}\n" + "\t" + "IO\n\t\t{4}\n" + "\t\n" + ";",
															CollectionLiterals
																	.newArrayList(directionStr, _name, cfg.getName(), pinName, registers)
																	.toArray());
											String _name_1 = fct.getName().getName();
											String _plus_1 = (directionStr + " " + _name_1);
											String _plus_2 = (_plus_1 + " on pad: ");
											String _name_2 = cfg.getName();
											String _plus_3 = (_plus_2 + _name_2);

											acceptor.accept(createCompletionProposal(proposal, _plus_3,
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

	@Override
	public void complete_PinSetting(EObject model, RuleCall ruleCall,
			ContentAssistContext context, ICompletionProposalAcceptor acceptor) {
		final Module module = ((Module) model);
		this.complete_PinSetting(module, ruleCall, context, acceptor);
	}
}
