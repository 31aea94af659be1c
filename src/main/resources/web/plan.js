/* Execution plan graph: draws the plan tree into #plan. Driven by the Java side. */
(() => {
    'use strict';

    const PAD = 20;          // padding around the graph
    const LEVEL_GAP = 48;    // gap between depths along the main axis
    const SIBLING_GAP = 14;  // gap between sibling subtrees along the cross axis
    const ROOT_GAP = 32;     // gap between the trees of several roots
    const MIN_ZOOM = 0.1;
    const MAX_ZOOM = 5;
    const ZOOM_STEP = 1.2;
    const SVG_NS = 'http://www.w3.org/2000/svg';

    const state = {
        kids: {},            // id -> child nodes, in data order
        roots: [],
        features: {},
        maxPercent: 0,
        heaviestId: null,
        folded: {},          // id -> true when the node's subtree is hidden
        selectedId: null,
        direction: 'LR',
        align: 'UL',         // 'UL' or undefined (centred)
        zoom: 1,
        width: 0,            // unscaled graph size
        height: 0
    };

    const plan = document.getElementById('plan');
    const graph = document.createElement('div');
    graph.id = 'plan-graph';
    plan.appendChild(graph);

    // A number from a number or a numeric string, else null
    function num(v) {
        if (typeof v === 'string' && v.trim() !== '') {
            v = +v;
        }
        return typeof v === 'number' && isFinite(v) ? v : null;
    }

    const isOn = (v) => String(v) === 'true';
    const fmt = (v) => String(Math.round(v * 1000) / 1000);
    const childrenOf = (node) => state.kids[node.id] || [];
    const shownChildren = (node) => state.folded[node.id] ? [] : childrenOf(node);

    function el(tag, cls, text) {
        const e = document.createElement(tag);
        e.className = cls;
        if (text !== undefined) {
            e.textContent = text;
        }
        return e;
    }

    /* ---------- data ---------- */

    window.setPlanData = (data) => {
        if (typeof data === 'string') {
            data = JSON.parse(data);
        }
        const nodes = (data && data.nodes) || [];
        const ids = {};
        nodes.forEach((n) => { ids[n.id] = true; });
        Object.assign(state, {
            kids: {}, roots: [], features: (data && data.features) || {},
            maxPercent: 0, heaviestId: null, folded: {}, selectedId: null
        });
        nodes.forEach((n) => {
            if (n.parentId != null && ids[n.parentId]) {
                (state.kids[n.parentId] = state.kids[n.parentId] || []).push(n);
            } else {
                state.roots.push(n);
            }
            const p = num(n.percent);
            if (p !== null && p > state.maxPercent) {
                state.maxPercent = p;
                state.heaviestId = n.id;
            }
        });
        render();
    };

    /* ---------- drawing ---------- */

    function makeBox(node) {
        const f = state.features;
        const box = el('div', 'plan-node');
        box.setAttribute('data-id', node.id);
        if (node.description) {
            box.title = node.description;
        }
        box.classList.toggle('plan-node-heaviest', node.id === state.heaviestId);
        box.classList.toggle('plan-node-selected', node.id === state.selectedId);

        const caption = el('div', 'plan-node-caption');
        caption.appendChild(el('span', 'plan-node-name', node.name || node.kind || ''));
        if (node.type) {
            caption.appendChild(el('span', 'plan-node-type', node.type));
        }
        if (childrenOf(node).length) {
            const folded = !!state.folded[node.id];
            const toggle = el('span', 'plan-node-toggle', folded ? '+' : '\u2212');
            toggle.title = folded ? 'Unfold' : 'Fold';
            toggle.addEventListener('click', (e) => {
                e.stopPropagation();  // folding never selects the node
                state.folded[node.id] = !folded;
                render();
            });
            caption.appendChild(toggle);
        }
        box.appendChild(caption);

        const body = el('div', 'plan-node-body');
        if (node.condition) {
            body.appendChild(el('div', 'plan-node-condition', node.condition));
        }
        const line = (flag, label, value, unit) => {
            if (isOn(flag) && num(value) !== null) {
                body.appendChild(el('div', 'plan-node-line', label + fmt(num(value)) + (unit ? ' ' + unit : '')));
            }
        };
        line(f.hasCost, 'Cost: ', node.cost);
        line(f.hasRows, 'Rows: ', node.rowCount);
        line(f.hasDuration, 'Duration: ', node.duration, f.durationMeasure);
        box.appendChild(body);

        // share bar: percent relative to the highest percent
        const percent = num(node.percent);
        if (percent !== null && state.maxPercent > 0) {
            const share = el('div', 'plan-node-share');
            const bar = el('div', 'plan-node-bar');
            bar.style.width = Math.max(0, Math.min(100, 100 * percent / state.maxPercent)) + '%';
            share.appendChild(bar);
            box.appendChild(share);
        }
        return box;
    }

    // Tidy tree: depths along the main axis, subtrees side by side along the cross axis
    function layout(boxes) {
        const lr = state.direction === 'LR';
        const main = (b) => lr ? b.w : b.h;
        const cross = (b) => lr ? b.h : b.w;
        const spans = {};
        const childrenSpan = (node) => {
            const list = shownChildren(node);
            return list.reduce((s, c) => s + span(c), 0) + SIBLING_GAP * Math.max(0, list.length - 1);
        };
        const span = (node) => {
            if (spans[node.id] === undefined) {
                spans[node.id] = Math.max(cross(boxes[node.id]), childrenSpan(node));
            }
            return spans[node.id];
        };

        // each depth starts after the largest box of the previous depth
        const depthMax = [];
        Object.values(boxes).forEach((b) => {
            depthMax[b.depth] = Math.max(depthMax[b.depth] || 0, main(b));
        });
        const depthPos = [PAD];
        depthMax.forEach((m, d) => { depthPos[d + 1] = depthPos[d] + m + LEVEL_GAP; });

        function place(node, start) {
            const b = boxes[node.id];
            const c = cross(b);
            const cs = childrenSpan(node);
            let at = start;
            let childStart = start;
            if (state.align !== 'UL') {
                // centred: the node and its children centred on the same span
                const total = Math.max(c, cs);
                at = start + (total - c) / 2;
                childStart = start + (total - cs) / 2;
            }
            b.x = Math.round(lr ? depthPos[b.depth] : at);
            b.y = Math.round(lr ? at : depthPos[b.depth]);
            shownChildren(node).forEach((child) => {
                place(child, childStart);
                childStart += span(child) + SIBLING_GAP;
            });
        }

        let start = PAD;
        state.roots.forEach((root) => {
            place(root, start);
            start += span(root) + ROOT_GAP;
        });
    }

    // Curve from the parent's side facing its children to the child's opposite side
    function edgePath(p, c) {
        const lr = state.direction === 'LR';
        const pt = (main, cross) => lr ? main + ',' + cross : cross + ',' + main;
        const m1 = lr ? p.x + p.w : p.y + p.h;
        const m2 = lr ? c.x : c.y;
        const c1 = lr ? p.y + p.h / 2 : p.x + p.w / 2;
        const c2 = lr ? c.y + c.h / 2 : c.x + c.w / 2;
        const mid = (m1 + m2) / 2;
        return 'M' + pt(m1, c1) + ' C' + pt(mid, c1) + ' ' + pt(mid, c2) + ' ' + pt(m2, c2);
    }

    function render() {
        graph.textContent = '';
        const svg = document.createElementNS(SVG_NS, 'svg');
        svg.setAttribute('class', 'plan-edges');
        graph.appendChild(svg);

        // 1. render every visible box (pre-order), then measure it
        const boxes = {};
        const walk = (node, depth) => {
            const e = graph.appendChild(makeBox(node));
            boxes[node.id] = {el: e, depth: depth, node: node};
            shownChildren(node).forEach((c) => walk(c, depth + 1));
        };
        state.roots.forEach((r) => walk(r, 0));
        const list = Object.values(boxes);
        list.forEach((b) => {
            b.w = b.el.offsetWidth;
            b.h = b.el.offsetHeight;
        });

        // 2. place them and size the graph
        layout(boxes);
        let width = 0;
        let height = 0;
        list.forEach((b) => {
            b.el.style.left = b.x + 'px';
            b.el.style.top = b.y + 'px';
            width = Math.max(width, b.x + b.w);
            height = Math.max(height, b.y + b.h);
        });
        state.width = width + PAD;
        state.height = height + PAD;
        graph.style.width = state.width + 'px';
        graph.style.height = state.height + 'px';
        svg.setAttribute('width', state.width);
        svg.setAttribute('height', state.height);

        // 3. one edge per visible parent -> child link
        list.forEach((b) => {
            shownChildren(b.node).forEach((c) => {
                const path = document.createElementNS(SVG_NS, 'path');
                path.setAttribute('class', 'plan-edge');
                path.setAttribute('d', edgePath(b, boxes[c.id]));
                svg.appendChild(path);
            });
        });
        applyZoom();
    }

    /* ---------- direction, alignment, folding ---------- */

    window.setPlanDirection = (dir) => {
        state.direction = dir === 'TB' ? 'TB' : 'LR';
        render();
    };

    window.setPlanAlign = (align) => {
        state.align = align === 'UL' ? 'UL' : undefined;
        render();
    };

    window.planExpandAll = () => {
        state.folded = {};
        render();
    };

    // The child the heavy route follows: highest percent, else highest cost; ties: the first
    function heavyChild(node) {
        const list = childrenOf(node);
        const key = list.some((c) => num(c.percent) !== null) ? 'percent' : 'cost';
        let best = list[0] || null;
        let bestValue = -Infinity;
        list.forEach((c) => {
            const v = num(c[key]);
            if (v !== null && v > bestValue) {
                best = c;
                bestValue = v;
            }
        });
        return best;
    }

    // Route nodes stay unfolded, all others are folded: visible = route nodes + their children
    window.planCollapseAllExceptHeavyRoute = () => {
        const onRoute = {};
        state.roots.forEach((root) => {
            for (let n = root; n; n = heavyChild(n)) {
                onRoute[n.id] = true;
            }
        });
        state.folded = {};
        Object.keys(state.kids).forEach((id) => {
            if (!onRoute[id]) {
                state.folded[id] = true;
            }
        });
        render();
    };

    /* ---------- zoom ---------- */

    function applyZoom() {
        graph.style.transform = 'scale(' + state.zoom + ')';
    }

    // Zoom keeping the centre of the view in place
    function zoomTo(z) {
        const cx = (plan.scrollLeft + plan.clientWidth / 2) / state.zoom;
        const cy = (plan.scrollTop + plan.clientHeight / 2) / state.zoom;
        state.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
        applyZoom();
        plan.scrollLeft = cx * state.zoom - plan.clientWidth / 2;
        plan.scrollTop = cy * state.zoom - plan.clientHeight / 2;
    }

    window.planZoomIn = () => zoomTo(state.zoom * ZOOM_STEP);
    window.planZoomOut = () => zoomTo(state.zoom / ZOOM_STEP);

    // Fit the whole graph into the window, never enlarging past 100 %
    window.planFitToScreen = () => {
        // the full size: the scroll bars go away once it fits
        const w = plan.offsetWidth - 1;
        const h = plan.offsetHeight - 1;
        if (state.width > 0 && state.height > 0 && w > 0 && h > 0) {
            state.zoom = Math.max(MIN_ZOOM, Math.min(1, w / state.width, h / state.height));
            applyZoom();
        }
        plan.scrollLeft = 0;
        plan.scrollTop = 0;
    };

    /* ---------- selection ---------- */

    const boxElements = () => Array.from(graph.querySelectorAll('.plan-node'));

    plan.addEventListener('click', (e) => {
        // ignore clicks on the scroll bars
        const onBarX = e.offsetX >= plan.clientWidth && e.offsetX < plan.offsetWidth;
        const onBarY = e.offsetY >= plan.clientHeight && e.offsetY < plan.offsetHeight;
        if (e.target === plan && (onBarX || onBarY)) {
            return;
        }
        const box = e.target.closest('.plan-node');
        const id = box ? box.getAttribute('data-id') : null;
        state.selectedId = id;
        boxElements().forEach((b) => b.classList.toggle('plan-node-selected', b === box));
        if (typeof window.onPlanNodeSelected === 'function') {
            window.onPlanNodeSelected(id);
        }
    });

    render();
})();
