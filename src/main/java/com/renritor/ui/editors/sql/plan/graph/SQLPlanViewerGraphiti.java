/*
 * Shows a SQL execution plan as a Graphiti diagram inside a workbench part, and builds the toolbar
 * actions that rearrange that diagram. showPlan wraps the query and plan in an SQLPlan model and
 * throws away the previous editor and controls. createPlanDiagram then saves an empty diagram to a
 * temporary EMF file, opens an SQLPlanEditor on it, creates shapes and parent-to-child connections
 * for the plan nodes, and runs an ELK layout. The fields sqlPlan, diagram, diagramBehavior and
 * planEditor are shared by the actions and listeners that follow. Model changes run through
 * executeInRecordingCommand so they execute as commands on the editor's transactional command
 * stack, and the bulk expand, collapse and detail actions each end with a new layout.
 */
package com.renritor.ui.editors.sql.plan.graph;

import com.renritor.model.sql.plan.emf.SQLPlan;
import com.renritor.model.sql.plan.emf.SQLPlanNode;
import com.renritor.model.sql.plan.emf.SQLPlanOwner;
import com.renritor.ui.editors.sql.plan.diagram.actions.ZoomResetAction;
import com.renritor.ui.editors.sql.plan.diagram.features.PlanCreateConnectionFeature;
import com.renritor.ui.editors.sql.plan.diagram.features.PlansCollapseDummyFeature;
import com.renritor.ui.editors.sql.plan.diagram.features.PlansDetailInfoFeature;
import com.renritor.ui.editors.sql.plan.diagram.layout.PlanLayouts;
import com.renritor.ui.editors.sql.plan.diagram.renders.PlanNodeRenderInfo;
import com.renritor.ui.editors.sql.plan.diagram.util.StyleUtil;
import com.renritor.ui.editors.sql.plan.diagram.view.CreatePlanContext;
import com.renritor.ui.editors.sql.plan.diagram.view.SQLPlanEditor;
import com.google.inject.Injector;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.elk.alg.graphiti.GraphitiLayoutSetup;
import org.eclipse.elk.core.LayoutConfigurator;
import org.eclipse.elk.core.options.CoreOptions;
import org.eclipse.elk.core.service.DiagramLayoutEngine;
import org.eclipse.elk.core.service.IDiagramLayoutConnector;
import org.eclipse.elk.core.service.ILayoutConfigurationStore;
import org.eclipse.emf.common.command.CommandStack;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.ui.actions.ZoomInAction;
import org.eclipse.gef.ui.actions.ZoomOutAction;
import org.eclipse.graphiti.features.ICreateFeature;
import org.eclipse.graphiti.features.IFeatureProvider;
import org.eclipse.graphiti.features.context.ICreateContext;
import org.eclipse.graphiti.features.context.impl.CreateConnectionContext;
import org.eclipse.graphiti.features.context.impl.CustomContext;
import org.eclipse.graphiti.features.custom.ICustomFeature;
import org.eclipse.graphiti.mm.pictograms.Anchor;
import org.eclipse.graphiti.mm.pictograms.ContainerShape;
import org.eclipse.graphiti.mm.pictograms.Diagram;
import org.eclipse.graphiti.mm.pictograms.PictogramElement;
import org.eclipse.graphiti.platform.IDiagramBehavior;
import org.eclipse.graphiti.services.Graphiti;
import org.eclipse.graphiti.ui.editor.DiagramBehavior;
import org.eclipse.graphiti.ui.editor.DiagramEditorInput;
import org.eclipse.graphiti.ui.editor.IDiagramContainerUI;
import org.eclipse.graphiti.ui.internal.action.SaveImageAction;
import org.eclipse.graphiti.ui.internal.parts.DiagramEditPart;
import org.eclipse.graphiti.ui.internal.parts.ShapeEditPart;
import org.eclipse.graphiti.ui.internal.services.GraphitiUiInternal;
import org.eclipse.graphiti.ui.services.GraphitiUi;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.model.exec.plan.DBCPlan;
import org.jkiss.dbeaver.model.sql.SQLQuery;
import org.jkiss.dbeaver.ui.ActionUtils;
import org.jkiss.dbeaver.ui.DBeaverIcons;
import org.jkiss.dbeaver.ui.UIIcon;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.editors.erd.editor.ERDThemeSettings;

/**
 * Suppresses access-restriction warnings from the internal Graphiti UI classes used here: the edit
 * parts, SaveImageAction and GraphitiUiInternal. The viewer's control is one placeholder
 * composite, and through SQLPlanOwner it reports the current plan editor and layout configuration
 * back to the SQLPlan model.
 */
@SuppressWarnings("restriction")
public class SQLPlanViewerGraphiti extends Viewer implements IAdaptable, SQLPlanOwner {


	/**
	 * Size in pixels of the node-details popup; its rectangle is anchored at the mouse hover
	 * point.
	 */
	private static final int POPUP_DETAILS_HEIGHT = 220;
	private static final int POPUP_DETAILS_WIDTH = 400;
	static final Log log = Log.getLog(SQLPlanViewerGraphiti.class);
	/**
	 * Action id string equal to the fully qualified name of Graphiti's SaveImageAction class.
	 */
	public static final String GRAPHITI_ACTION_SAVE_IMAGE = "org.eclipse.graphiti.ui.internal.action.SaveImageAction"; //$NON-NLS-1$

	/**
	 * Its site is used to initialise each new plan editor and is cast to IEditorSite, so the part
	 * must be an editor.
	 */
	private final IWorkbenchPart ownerPart;
	/**
	 * Holds exactly one diagram composite at a time; showPlan disposes all children before adding
	 * the next one.
	 */
	private final Composite group;

	/**
	 * Model of the plan on screen; null until the first showPlan, while the layout and
	 * expand/detail methods dereference it.
	 */
	private SQLPlan sqlPlan = null;

	/**
	 * Replaced on every showPlan and null before the first one, which is why fillActions and
	 * getAdapter check it.
	 */
	private SQLPlanEditor planEditor;
	/**
	 * ELK configuration used by every layout run; rotateLayout toggles it, and it is kept across
	 * showPlan calls.
	 */
	private LayoutConfigurator layoutConfig = PlanLayouts.PLAN_HORIZONTAL;
	/**
	 * At most one details popup; set back to null whenever it is closed through clearPopupDialog
	 * or mouseExit.
	 */
	private SQLPlanPropertiesPopupDialog popupProp;

	private Diagram diagram;
	private DiagramBehavior diagramBehavior;
	/**
	 * Kept across diagram replacements and reapplied in createPlanDiagram, so the grid toggle
	 * survives a new plan.
	 */
	private boolean gridVisible = false;

	/**
	 * Creates the placeholder that hosts every diagram. The GridData fill applies when the parent
	 * uses a GridLayout, and the background matches the diagram theme so uncovered areas blend in.
	 */
	public SQLPlanViewerGraphiti(IWorkbenchPart workbenchPart, Composite parent) {
		this.ownerPart = workbenchPart;

		this.group = UIUtils.createPlaceholder(parent, 1);
		group.setLayout(new FillLayout());
		group.setLayoutData(new GridData(GridData.FILL_BOTH));
		group.setBackground(ERDThemeSettings.instance.diagramBackground);

		configELK();
	}

	@Override
	public Control getControl() {
		return group;
	}

	/**
	 * The JFace input and selection are not used; content arrives only through showPlan.
	 */
	@Override
	public Object getInput() {
		return null;
	}

	@Override
	public ISelection getSelection() {
		return null;
	}

	@Override
	public void refresh() {
	}

	@Override
	public void setInput(Object input) {
	}

	@Override
	public void setSelection(ISelection selection, boolean reveal) {
	}

	/**
	 * Builds a fresh model for each call and replaces the previous diagram, disposing the previous
	 * editor. The parent is re-laid out with changed and all set to true so the new composite gets
	 * its size.
	 */
	public void showPlan(SQLQuery query, DBCPlan plan) {
		// The new model is built before the old editor is disposed.
		SQLPlan sqlPlan = makePlanModel(query, plan);

		if (this.planEditor != null) {
			this.planEditor.dispose();
		}

		// Also disposes the composite that held the old editor's control, leaving the group empty
		// for the new one.
		for (Control child : group.getChildren()) {
			child.dispose();
		}

		createPlanDiagram(sqlPlan);

		Composite parent = group.getParent();
		parent.layout(true, true);
	}

	/**
	 * Every node gets the same location (20, 40) and size 50×50; the layout run at the end of
	 * createPlanDiagram moves the shapes apart. CreatePlanContext carries the plan node as the
	 * object to create.
	 */
	private ICreateContext createCreateContext(ContainerShape target, EObject newClass) {
		CreatePlanContext ret = new CreatePlanContext(newClass);
		ret.setTargetContainer(target);
		ret.setLocation(20, 40);
		ret.setSize(50, 50);
		return ret;
	}

	/**
	 * The file name is a random UUID with a ".diagram" suffix, and the file is deleted when the JVM
	 * exits. If the temp file cannot be created, the error is logged and null is returned.
	 */
	private URI createDiagramFileUri() {
		URI uri = null;
		try {
			File file = File.createTempFile(UUID.randomUUID().toString(), ".diagram");
			file.deleteOnExit();
			// Turns the absolute path into a file URI that EMF resource sets and the diagram
			// editor input can use.
			uri = URI.createFileURI(file.getAbsolutePath());
		} catch (IOException e) {
			SQLPlanViewerGraphiti.log.error(e);
		}
		return uri;
	}

	/**
	 * Builds a Guice injector from GraphitiLayoutSetup's module and resolves the layout connector
	 * and configuration store provider that ELK uses for Graphiti diagrams.
	 */
	private void configELK() {
		GraphitiLayoutSetup setup = new GraphitiLayoutSetup();
		GraphitiLayoutSetup.GraphitiLayoutModule glModule = new GraphitiLayoutSetup.GraphitiLayoutModule();
		final Injector injector = setup.createInjector(glModule);
		IDiagramLayoutConnector connector = injector.getInstance(IDiagramLayoutConnector.class);
		ILayoutConfigurationStore.Provider configStoreProvider = injector.getInstance(ILayoutConfigurationStore.Provider.class);
	}

	/**
	 * Order matters. The diagram must be saved to its file before the editor is initialised on
	 * that URI. Content is loaded before createPartControl, and grid, colors, layout and mouse
	 * listeners all need the graphical viewer that createPartControl creates.
	 */
	private void createPlanDiagram(SQLPlan plan) {


		// Child of the group; the next showPlan disposes it together with the editor control
		// inside it.
		Composite cmps = new Composite(group, SWT.NONE);
		cmps.setLayout(new FillLayout());
		cmps.setLayoutData(new GridData(GridData.FILL_BOTH));

		this.sqlPlan = plan;
		// The diagram type id given here is what the provider lookup below uses to pick the
		// diagram type provider.
		this.diagram = Graphiti.getPeService().createDiagram("dbeaverplans", "Plans");

		URI diagramUri = createDiagramFileUri();

		createEmfFileForDiagram(diagramUri, this.diagram);
		this.planEditor = new SQLPlanEditor(this.ownerPart);

		// Maps the diagram type id to its registered provider id, so the editor input uses the
		// matching feature provider.
		String providerId = GraphitiUi.getExtensionManager().getDiagramTypeProviderId(this.diagram.getDiagramTypeId());
		DiagramEditorInput editorInput = new DiagramEditorInput(diagramUri, providerId);
		try {
			IWorkbenchPartSite site = this.ownerPart.getSite();
			// A PartInitException is only logged, and setup goes on with whatever state the editor
			// reached.
			this.planEditor.init((IEditorSite) site, editorInput);
		} catch (PartInitException e) {
			log.error(e.getMessage(), e);
		}

		this.diagramBehavior = this.planEditor.getDiagramBehavior();
		loadDiagramContent();
		this.planEditor.createPartControl(cmps);
		injectColors();
		setGridVisible(gridVisible);
		layoutDiagram();
		addMouseListeners();
	}

	/**
	 * Uses a short-lived transactional editing domain just to persist the diagram. Adding to a
	 * resource in such a domain must happen inside a command, hence the RecordingCommand. The
	 * domain is disposed after saving, and the editor later reads the diagram back from the file.
	 */
	private void createEmfFileForDiagram(URI diagramUri, final Diagram diagram) {
		TransactionalEditingDomain editingDomain = GraphitiUiInternal.getEmfService().createResourceSetAndEditingDomain();
		ResourceSet resourceSet = editingDomain.getResourceSet();
		final Resource resource = resourceSet.createResource(diagramUri);
		CommandStack commandStack = editingDomain.getCommandStack();
		commandStack.execute(new RecordingCommand(editingDomain) {
			@Override
			protected void doExecute() {
				resource.setTrackingModification(true);
				resource.getContents().add(diagram);
			}
		});
		try {
			// An empty options map means default save options; a failed save is only logged.
			resource.save(Collections.emptyMap());
		} catch (IOException e) {
			SQLPlanViewerGraphiti.log.error(e);
		}
		editingDomain.dispose();
	}

	/**
	 * A failure to recolor the grid is only logged, and the diagram is still shown.
	 */
	private void injectColors() {
		try {
			StyleUtil.injectColorsToGrid();
		} catch (DBException e) {
			SQLPlanViewerGraphiti.log.error("Error changing grid colors");
		}
	}

	/**
	 * Both listeners sit on the graphical viewer's SWT control, so coordinates are in viewer
	 * space. A mouse-up anywhere closes an open popup unless the popup has focus, so text inside
	 * it can still be selected.
	 */
	private void addMouseListeners() {
		this.planEditor.getGraphicalViewer().getControl().addMouseListener(new MouseAdapter() {

			@Override
			public void mouseUp(MouseEvent e) {
				SQLPlanPropertiesPopupDialog popup = getPropPopup();
				if (popup != null && !popup.isClosed()) {
					if (!popup.isFocused()) {
						clearPopupDialog();
					}
				}
			}

		});
		this.planEditor.getGraphicalViewer().getControl().addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseExit(MouseEvent e) {
				// Listeners may fire while the editor is torn down or not fully built, so each
				// link of the chain is checked.
				if (diagramBehavior == null || diagramBehavior.getDiagramContainer() == null || diagramBehavior.getDiagramContainer().getGraphicalViewer() == null)
					return;
				// The exit point is hit-tested. The popup closes only when the pointer leaves over
				// the diagram background; leaving over a node shape keeps it open.
				EditPart targetEditPart = diagramBehavior.getDiagramContainer().getGraphicalViewer().findObjectAt(new Point(e.x, e.y));
				if (getPropPopup() != null && targetEditPart instanceof DiagramEditPart) {
					popupProp.close();
					popupProp = null;
				}
			}

			@Override
			public void mouseHover(MouseEvent e) {
				SQLPlanPropertiesPopupDialog popup = getPropPopup();
				if (popup == null || popup.isClosed()) {
					Rectangle rect = new Rectangle(e.x, e.y, POPUP_DETAILS_WIDTH, POPUP_DETAILS_HEIGHT);
					initPopupDialog(rect);
				} else {
					PlanNodeRenderInfo renderInfo = getNodeAtPoint(e.x, e.y);
					if (renderInfo == null || renderInfo == popup.getRenderInfo()) {
						return;
					}
					if (!popup.isFocused()) {
						clearPopupDialog();
						Rectangle rect = new Rectangle(e.x, e.y, POPUP_DETAILS_WIDTH, POPUP_DETAILS_HEIGHT);
						initPopupDialog(rect);
					}
				}
			}
		});
	}

	/**
	 * Adapters are disabled so the behavior's model listeners do not react to each single shape
	 * during bulk creation; the finally block turns them back on even if a feature throws.
	 */
	private void loadDiagramContent() {
		this.diagramBehavior.disableAdapters();
		try {
			executeInRecordingCommand(diagramBehavior, () -> loadDiagramContents(diagramBehavior));
		} finally {
			this.diagramBehavior.enableAdapters();
		}
	}

	private SQLPlanPropertiesPopupDialog getPropPopup() {
		return this.popupProp;
	}

	/**
	 * These are the GEF snap-to-grid viewer property keys. One flag drives both snapping and grid
	 * drawing, and diagramBehavior must already be set.
	 */
	private void setGridVisible(boolean visible) {
		IDiagramContainerUI diagramContainer = this.diagramBehavior.getDiagramContainer();
		diagramContainer.getGraphicalViewer().setProperty("SnapToGrid.isEnabled", visible);
		diagramContainer.getGraphicalViewer().setProperty("SnapToGrid.isVisible", visible);
	}

	/**
	 * Does nothing when no popup exists; nulling the field lets the hover listener open a new one.
	 */
	private void clearPopupDialog() {
		if (this.popupProp != null) {
			this.popupProp.close();
			this.popupProp = null;
		}
	}


	/**
	 * Returns the PlanNodeRenderInfo linked to the shape under the point. It returns null when
	 * there is no diagram or viewer, over the background or a connection, or when the shape's
	 * first linked business object is something else.
	 */
	private PlanNodeRenderInfo getNodeAtPoint(int x, int y) {
		if (this.diagram == null)
			return null;

		if (this.diagramBehavior == null || this.diagramBehavior.getDiagramContainer() == null || this.diagramBehavior.getDiagramContainer().getGraphicalViewer() == null)
			return null;
		EditPart targetEditPart = this.diagramBehavior.getDiagramContainer().getGraphicalViewer().findObjectAt(new Point(x, y));
		if (targetEditPart == null)
			return null;
		if (targetEditPart instanceof ShapeEditPart) {
			ShapeEditPart shapeEditPart = (ShapeEditPart) targetEditPart;
			Object bo = Graphiti.getLinkService().getBusinessObjectForLinkedPictogramElement(shapeEditPart.getPictogramElement());
			if (bo == null)
				return null;
			if (!(bo instanceof PlanNodeRenderInfo))
				return null;
			return (PlanNodeRenderInfo) bo;
		}
		return null;
	}

	/**
	 * Opens a popup only when the node under the rectangle's origin has details and they are not
	 * already drawn in the diagram. Otherwise popupProp is left as it was.
	 */
	private void initPopupDialog(Rectangle rect) {

		if (this.diagram == null)
			return;

		PlanNodeRenderInfo renderInfo = getNodeAtPoint(rect.x, rect.y);
		if (renderInfo == null)
			return;

		if (!renderInfo.getNode().isDetailsVisible() && !renderInfo.getNodeDetails().isEmpty()) {
			this.popupProp = new SQLPlanPropertiesPopupDialog(group.getShell(), rect, renderInfo, "Node details", "Select and hit ESC close");
			this.popupProp.open();
		}
	}

	/**
	 * Runs every create feature once per plan node, so the number of executions is features ×
	 * nodes, all placed at the same spot. The connection pass must come second because it reads
	 * each node's anchors, which are set when the shapes are created. Example: root R with
	 * children A and B gives connections R→A and R→B; R itself is skipped because it has no
	 * parent.
	 */
	private void loadDiagramContents(DiagramBehavior diagramBehavior) {

		IFeatureProvider featureProvider = diagramBehavior.getDiagramTypeProvider().getFeatureProvider();
		ICreateFeature[] createFeatures = featureProvider.getCreateFeatures();
		Diagram diagram = diagramBehavior.getDiagramTypeProvider().getDiagram();
		for (ICreateFeature createFeature : createFeatures) {
			for (SQLPlanNode node : this.sqlPlan.getAllNodes()) {
				ICreateContext createContext = createCreateContext(diagram, node);
				diagramBehavior.executeFeature(createFeature, createContext);
			}
		}
		for (SQLPlanNode node : this.sqlPlan.getAllNodes()) {
			if (node.getParent() == null)
				continue;
			// The edge runs from the parent's OUT anchor to the child's IN anchor.
			Anchor sourceAnchor = (Anchor) node.getParent().getAnchorOUT();
			Anchor targetAnchor = (Anchor) node.getAnchorIN();
			CreateConnectionContext ccc = new CreateConnectionContext();
			ccc.setSourceAnchor(sourceAnchor);
			ccc.setTargetAnchor(targetAnchor);
			diagramBehavior.executeFeature(new PlanCreateConnectionFeature(featureProvider, "plan", "plan node connection"), ccc);
		}
	}

	/**
	 * Registers this viewer as the model's owner so the model can call back getHostPart and
	 * getLayoutConfiguration.
	 */
	private SQLPlan makePlanModel(SQLQuery query, DBCPlan plan) {
		SQLPlan sqlPlan = new SQLPlan(query, plan);
		sqlPlan.setOwnerPart(this);
		return sqlPlan;
	}

	/**
	 * Finds the collapse feature among the custom features offered for an empty context. Each
	 * collapsed node is expanded through every PlanNodeRenderInfo linked to its pictogram element,
	 * each as a separate command, and then the diagram is laid out again. Node containers must
	 * already be pictogram elements, which holds after loadDiagramContents.
	 */
	private void expandDiagram() {
		IFeatureProvider featureProvider = diagramBehavior.getDiagramTypeProvider().getFeatureProvider();
		ICustomFeature[] customFeature = featureProvider.getCustomFeatures(new CustomContext(new PictogramElement[0]));
		for (ICustomFeature f : customFeature) {
			if (f instanceof PlansCollapseDummyFeature) {
				PlansCollapseDummyFeature feature = (PlansCollapseDummyFeature) f;
				this.sqlPlan.getAllNodes().stream().filter(SQLPlanNode::isCollapsed).forEach(p -> {
					for (Object o : ((PictogramElement) p.getContainer()).getLink().getBusinessObjects()) {
						if (o instanceof PlanNodeRenderInfo) {
							executeInRecordingCommand(this.planEditor.getDiagramBehavior(), () -> feature.expandNode(p, (PlanNodeRenderInfo) o));
						}
					}
				});
			}
		}
		layoutDiagram();
	}

	/**
	 * Like expandDiagram, but it collapses only the not-yet-collapsed nodes returned by
	 * getRoutePart, not all nodes.
	 */
	private void collapseDiagram() {
		IFeatureProvider featureProvider = diagramBehavior.getDiagramTypeProvider().getFeatureProvider();
		ICustomFeature[] customFeature = featureProvider.getCustomFeatures(new CustomContext(new PictogramElement[0]));
		for (ICustomFeature f : customFeature) {
			if (f instanceof PlansCollapseDummyFeature) {
				PlansCollapseDummyFeature feature = (PlansCollapseDummyFeature) f;
				this.sqlPlan.getRoutePart().stream().filter(p -> !p.isCollapsed()).forEach(p -> {
					for (Object o : ((PictogramElement) p.getContainer()).getLink().getBusinessObjects()) {
						if (o instanceof PlanNodeRenderInfo) {
							executeInRecordingCommand(this.planEditor.getDiagramBehavior(), () -> feature.collapseNode(p, (PlanNodeRenderInfo) o));
						}
					}
				});
			}
		}
		layoutDiagram();
	}

	/**
	 * Shows details for every node that is neither collapsed nor already showing details.
	 */
	private void detailDiagram() {
		IFeatureProvider featureProvider = diagramBehavior.getDiagramTypeProvider().getFeatureProvider();
		ICustomFeature[] customFeature = featureProvider.getCustomFeatures(new CustomContext(new PictogramElement[0]));
		for (ICustomFeature f : customFeature) {
			if (f instanceof PlansDetailInfoFeature) {
				PlansDetailInfoFeature feature = (PlansDetailInfoFeature) f;
				this.sqlPlan.getAllNodes().stream().filter(p -> !p.isCollapsed() && !p.isDetailsVisible()).forEach(p -> {
					for (Object o : ((PictogramElement) p.getContainer()).getLink().getBusinessObjects()) {
						if (o instanceof PlanNodeRenderInfo) {
							executeInRecordingCommand(this.planEditor.getDiagramBehavior(), () -> feature.setDetailInfo(p, (PlanNodeRenderInfo) o, true));
						}
					}
				});
			}
		}
		layoutDiagram();
	}

	/**
	 * Hides details on every node currently showing them, collapsed ones included.
	 */
	private void shortenDiagram() {
		IFeatureProvider featureProvider = diagramBehavior.getDiagramTypeProvider().getFeatureProvider();
		ICustomFeature[] customFeature = featureProvider.getCustomFeatures(new CustomContext(new PictogramElement[0]));
		for (ICustomFeature f : customFeature) {
			if (f instanceof PlansDetailInfoFeature) {
				PlansDetailInfoFeature feature = (PlansDetailInfoFeature) f;
				this.sqlPlan.getAllNodes().stream().filter(SQLPlanNode::isDetailsVisible).forEach(p -> {
					for (Object o : ((PictogramElement) p.getContainer()).getLink().getBusinessObjects()) {
						if (o instanceof PlanNodeRenderInfo) {
							executeInRecordingCommand(this.planEditor.getDiagramBehavior(), () -> feature.setDetailInfo(p, (PlanNodeRenderInfo) o, false));
						}
					}
				});
			}
		}
		layoutDiagram();
	}

	/**
	 * Same selection as detailDiagram, limited further to nodes whose isHeavyRoute is true.
	 */
	private void detailHotDiagram() {
		IFeatureProvider featureProvider = diagramBehavior.getDiagramTypeProvider().getFeatureProvider();
		ICustomFeature[] customFeature = featureProvider.getCustomFeatures(new CustomContext(new PictogramElement[0]));
		for (ICustomFeature f : customFeature) {
			if (f instanceof PlansDetailInfoFeature) {
				PlansDetailInfoFeature feature = (PlansDetailInfoFeature) f;
				this.sqlPlan.getAllNodes().stream().filter(p -> !p.isCollapsed() && !p.isDetailsVisible() && p.isHeavyRoute()).forEach(p -> {
					for (Object o : ((PictogramElement) p.getContainer()).getLink().getBusinessObjects()) {
						if (o instanceof PlanNodeRenderInfo) {
							executeInRecordingCommand(this.planEditor.getDiagramBehavior(), () -> feature.setDetailInfo(p, (PlanNodeRenderInfo) o, true));
						}
					}
				});
			}
		}
		layoutDiagram();
	}

	/**
	 * Any configuration other than horizontal switches to horizontal, so starting from horizontal
	 * the two layouts alternate.
	 */
	private void rotateLayout() {
		layoutConfig = this.layoutConfig == PlanLayouts.PLAN_HORIZONTAL ? PlanLayouts.PLAN_VERTICAL : PlanLayouts.PLAN_HORIZONTAL;
		layoutDiagram();
	}

	/**
	 * Overrides stored diagram settings and turns off animation, progress bar, ancestor layout and
	 * zoom-to-fit for one run with the current layoutConfig. Only visible node shapes are laid
	 * out, and only when there are at least two, so a one-node plan stays at the create location
	 * (20, 40). Afterwards the first element is selected. Any failure is logged and nothing else
	 * happens.
	 */
	private void layoutDiagram() {
		DiagramLayoutEngine.Parameters params = new DiagramLayoutEngine.Parameters();
		params.setOverrideDiagramConfig(true);
		params.getGlobalSettings()
				.setProperty(CoreOptions.ANIMATE, false)
				.setProperty(CoreOptions.PROGRESS_BAR, false)
				.setProperty(CoreOptions.LAYOUT_ANCESTORS, false)
				.setProperty(CoreOptions.ZOOM_TO_FIT, false);
		params.addLayoutRun(this.layoutConfig);
		// Sized for all nodes; hidden shapes are skipped below.
		List<PictogramElement> diagramElements = new ArrayList<>(this.sqlPlan.getAllNodes().size());
		for (SQLPlanNode node : sqlPlan.getAllNodes()) {
			if (node.getContainer() instanceof PictogramElement pe) {
				if (pe.isVisible()) {
					diagramElements.add(pe);
				}
			}
		}
		if (diagramElements.size() > 1) {
			try {
				DiagramLayoutEngine.invokeLayout(this.planEditor, diagramElements, params);
				planEditor.selectPictogramElements(new PictogramElement[] { diagramElements.get(0) });
			} catch (Exception e) {
				SQLPlanViewerGraphiti.log.error("Error during plan diagram layout", e);
			}
		}
	}

	/**
	 * Resources in a transactional editing domain may only change inside a transaction. This runs
	 * the code as one RecordingCommand on the behavior's command stack, so each call becomes its
	 * own undoable command.
	 */
	public static void executeInRecordingCommand(IDiagramBehavior diagramBehavior, final Runnable run) {
		TransactionalEditingDomain editingDomain = diagramBehavior.getEditingDomain();
		editingDomain.getCommandStack().execute(new RecordingCommand(editingDomain) {
			@Override
			protected void doExecute() {
				run.run();
			}
		});
	}

	/**
	 * Delegates to the current plan editor; returns null before the first plan or when the editor
	 * has no adapter of that type.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> T getAdapter(Class<T> adapter) {
		Object returnObj = null;
		if (this.planEditor != null) {
			returnObj = this.planEditor.getAdapter(adapter);
		}
		if (returnObj != null) {
			return (T) returnObj;
		}
		return null;
	}

	/**
	 * Adds nothing when no editor exists yet. The zoom and save-image actions capture the zoom
	 * manager and diagram behavior of the editor that is current at call time.
	 */
	void fillActions(IContributionManager contributionManager, SQLQuery query, DBCPlan plan) {
		if (planEditor == null) {
			return;
		}

		contributionManager.add(new Action("Refresh layout", DBeaverIcons.getImageDescriptor(UIIcon.OBJ_LAYOUT)) {
			@Override
			public void run() {
				layoutDiagram();
			}
		});
		contributionManager.add(new Action("Toggle layout", DBeaverIcons.getImageDescriptor(UIIcon.ROTATE)) {
			@Override
			public void run() {
				rotateLayout();
			}
		});
		contributionManager.add(new Separator());
		contributionManager.add(new Action("Expand secondary nodes", DBeaverIcons.getImageDescriptor(UIIcon.TREE_EXPAND_ALL)) {
			@Override
			public void run() {
				expandDiagram();
			}
		});
		contributionManager.add(new Action("Collapse secondary nodes", DBeaverIcons.getImageDescriptor(UIIcon.TREE_COLLAPSE_ALL)) {
			@Override
			public void run() {
				collapseDiagram();
			}
		});

		contributionManager.add(new Separator());
		// Graphiti stores the zoom manager as a viewer property keyed by the class's toString; the
		// zoom actions are added only when it is present.
		ZoomManager zoomManager = (ZoomManager) planEditor.getGraphicalViewer().getProperty(ZoomManager.class.toString());
		if (zoomManager != null) {
			// Named fit modes offered next to the numeric zoom levels.
			List<String> zoomLevels = new ArrayList<>(3);
			zoomLevels.add(ZoomManager.FIT_ALL);
			zoomLevels.add(ZoomManager.FIT_WIDTH);
			zoomLevels.add(ZoomManager.FIT_HEIGHT);
			zoomManager.setZoomLevelContributions(zoomLevels);
			// Zoom factors where 1 means 100%; zoom in and zoom out step to the next or previous
			// entry, so from 1 zoom in goes to 1.1.
			zoomManager.setZoomLevels(new double[]{
				0.1, 0.1, 0.2, 0.3, 0.5, 0.6, 0.7, 0.8, 0.9, 1, 1.1, 1.2, 1.3, 1.4, 1.5, 1.6, 1.7, 1.8, 1.9, 2, 2.5, 3, 4
			});

			IAction zoomInAction = new ZoomInAction(zoomManager);
			zoomInAction.setImageDescriptor(DBeaverIcons.getImageDescriptor(UIIcon.ZOOM_IN));
			IAction zoomOutAction = new ZoomOutAction(zoomManager);
			zoomOutAction.setImageDescriptor(DBeaverIcons.getImageDescriptor(UIIcon.ZOOM_OUT));

			contributionManager.add(zoomInAction);
			contributionManager.add(zoomOutAction);
			contributionManager.add(new ZoomResetAction(zoomManager));			
		}

		contributionManager.add(new Separator());
		// Graphiti's save-as-image action, bound to the current editor's diagram behavior and
		// configuration provider, shown with the image icon.
		contributionManager.add(ActionUtils.makeActionContribution(
			new SaveImageAction(planEditor.getDiagramBehavior(), planEditor.getDiagramBehavior().getConfigurationProvider()),
				DBIcon.TYPE_IMAGE));

		contributionManager.add(new Separator());
		contributionManager.add(new Separator());
		contributionManager.add(new Action("Show all details", DBeaverIcons.getImageDescriptor(UIIcon.SHOW_ALL_DETAILS)) {
			@Override
			public void run() {
				detailDiagram();
			}
		});

		contributionManager.add(new Action("Show significant nodes details", DBeaverIcons.getImageDescriptor(UIIcon.SHOW_MAIN_DETAILS)) {
			@Override
			public void run() {
				detailHotDiagram();
			}
		});

		contributionManager.add(new Action("Hide all details", DBeaverIcons.getImageDescriptor(UIIcon.HIDE_ALL_DETAILS)) {
			@Override
			public void run() {
				shortenDiagram();
			}
		});

		contributionManager.add(new Separator());
		// The getStyle override makes this a checkbox. run flips the shared gridVisible flag,
		// updates the label, applies the grid and syncs the checked state, and the flag is
		// reapplied on the next diagram.
		Action showHideGrid = new Action("Show Grid", DBeaverIcons.getImageDescriptor(UIIcon.RS_GRID)) {
			@Override
			public int getStyle() {
				return AS_CHECK_BOX;
			}

			@Override
			public void run() {
				gridVisible = !gridVisible;
				setText(gridVisible ? "Hide grid" : "Show Grid");
				setGridVisible(gridVisible);
				setChecked(gridVisible);
			}
		};
		contributionManager.add(showHideGrid);
	}

	/**
	 * The container composite and host part both report the current plan editor, which is null
	 * before the first showPlan.
	 */
	@Override
	public Object getContainerComposite() {
		return this.planEditor;
	}

	@Override
	public Object getHostPart() {
		return this.planEditor;
	}

	/**
	 * Returns the live field, so the model sees the result of each rotateLayout.
	 */
	@Override
	public Object getLayoutConfiguration() {
		return layoutConfig;
	}
}
