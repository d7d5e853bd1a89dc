/**
 * Knowledge witness.
 */

public final class Witness {

    /** The knowledge this witness stands for. */
    public int[] proof;
    /** The next witness in the chain. */
    public Witness successor;
    /** The curve whose point is used when side is 0. */
    public Curve curveA;
    /** The curve whose point is used when side is 1. */
    public Curve curveB;
    /**
     * The side denotes whether this knowledge witness establishes something
     * about <i>curveA</i> (side==0) or about <i>curveB</i> (side==1).
     */
    public int side;

    /** Point index on <i>curveA</i>. */
    public int indexA;
    /** Point index on <i>curveB</i>. */
    public int indexB;

    /**
     * Computes the proof for this witness.
     * @return success.
     */

    public final boolean computeProof() {
        int[] c, pb, p, p1, p2, p3, pc, pd;
        Curve a, b;
        int ind, indb;
        // The method works on a copy of proof, so the field keeps its old value whenever the
        // method returns false; proof is replaced only on success.
        c = IntMath.copy(proof);
        // Side swaps both the curves and the indices: side 0 pairs point indexA on curveA with
        // edge indexB on curveB, and side 1 does the reverse.
        a = (side==0)?curveA:curveB;
        b = (side==0)?curveB:curveA;
        ind = (side==0)?(indexA):(indexB);
        indb = (side==0)?(indexB):(indexA);
        p1 = b.edgeStart(indb);
        p2 = b.edgeEnd(indb);
        // This edge direction is shared by the neighbour test, the edge extension and the final
        // perpendicular.
        p = IntMath.difference(p1,p2);
        if (side==0) {
            // Both neighbouring points must lie on the same side of the edge
            byte n = Curve.SHAPES[a.shape][0];
            // Adding n before subtracting 1 keeps the index non-negative: with n=4 and ind=0 it
            // gives 3, not -1.
            int indz = (n+ind-1)%n;
            p3 = a.point(indz);
            pb = IntMath.difference(p2,p3);
            // A negative cross product with either neighbour rejects the witness; zero passes.
            int d = IntMath.cross(p,pb);
            if (d<0) return false;
            // The next index wraps as well: with n=4 and ind=3 it gives 0.
            indz = (ind+1)%n;
            p3 = a.point(indz);
            pb = IntMath.difference(p2,p3);
            d = IntMath.cross(p,pb);
            if (d<0) return false;
        }
        // pb is reused for the scaled edge direction, and p1 and p2 are moved apart along it, so
        // the edge tested below is longer than the stored one.
        IntMath.normalize(pb = IntMath.copy(p));
        IntMath.subtract(p1,pb);
        IntMath.add(p2,pb);
        // Negating the copy here for side 0 and negating the result for side 1 gives the two sides
        // opposite sign conventions.
        if (side==0) IntMath.negate(c);
        IntMath.scale(c,4096);
        // pc and pd become the point shifted back and forward by the scaled proof; the witness
        // fails unless that segment crosses the extended edge.
        pc = a.point(ind);
        pd = IntMath.copy(pc);
        IntMath.add(pd,c);
        IntMath.subtract(pc,c);
        if (!Curve.segmentsIntersect(p1,p2,pc,pd)) return false;
        // The new proof comes from the perpendicular of the edge direction, so the old proof only
        // decides whether a crossing exists.
        IntMath.normalize(c = IntMath.perpendicular(p));
        proof = IntMath.copy(c);
        if (side==1) IntMath.negate(proof);
        return true;
    }

    /**
     * Checks if the witness's proof value is within the correct range.
     * @return success.
     */

    public final boolean checkRange() {
        // The offset is (0, Curve.UNIT) scaled through IntMath.multiply by Settings.range and
        // divided by 1000.
        int a[] = {0,Curve.UNIT};
        int ap[] = new int[2];
        ap[0] = IntMath.multiply(Settings.range,a[0])/1000;
        ap[1] = IntMath.multiply(Settings.range,a[1])/1000;
        int m[] = IntMath.copy(curveA.center);
        IntMath.add(m,ap);
        // The check passes only when the offset center gives a strictly negative dot product with
        // proof; zero fails.
        int d = IntMath.dot(m,proof);
        if (d<0) return true;
        return false;
    }

    /**
     * Checks if the current knowledge proof in the witness agrees with the
     * already established knowledge of other witnesses.
     * @return success.
     */

    public final boolean isValid() {
        // A proof whose second component is zero or negative is rejected before any other test.
        if (proof[1]<=0) return false;
        int m[] = IntMath.copy(curveA.center);
        int m1[] = IntMath.copy(proof);
        // m becomes the center minus proof scaled by their dot product.
        int h = IntMath.dot(curveA.center,m1);
        IntMath.scale(m1,h);
        IntMath.subtract(m,m1);
        h = IntMath.norm(m);
        // When that remainder's norm is below 32, (0, Curve.UNIT), reduced the same way, is used
        // as the reference vector instead.
        if (h<32) {
            int ap[] = {0,Curve.UNIT};
            int mm[] = IntMath.copy(proof);
            h = IntMath.dot(ap,mm);
            IntMath.scale(mm,h);
            IntMath.subtract(ap,mm);
            m = ap;
        }
        // Every other witness on curveA must give a non-negative dot product with m; equals skips
        // this one.
        for (int i=0; i<curveA.witnesses.size(); i++) {
            Witness mf = (Witness)curveA.witnesses.elementAt(i);
            if (mf.equals(this)) continue;
            h = IntMath.dot(m,mf.proof);
            if (h<0) return false;
        }
        return true;
    }

    /**
     * Retrieves the point the witness refers to.
     * @return the point.
     */

    public final int[] getPoint() {
        // The point is recomputed on every call, not cached.
        return computePoint();
    }

    /**
     * Chooses the same curve and index by side as computeProof.
     */
    public final int[] computePoint() {
        int ind;
        Curve a;
        a = (side==0)?curveA:curveB;
        ind = (side==0)?(indexA):(indexB);
        return a.point(ind);
    }

    /**
     * Determines if this witness is witnessing the same event as another
     * witness.
     * @param w the other witness.
     */

    public final boolean sameAs(Witness w) {
        // curveA is not compared; a match needs the same curveB, side and both indices.
        if (w.curveB.equals(curveB) && w.side==side &&
            w.indexA==indexA && w.indexB==indexB) return true;
        return false;
    }

    /**
     * Sets the successor, but only if its point isn't too far from the point
     * of this witness.
     * @param w the witness that is potentially the successor.
     */

    public final void setSuccessor(Witness w) {
        int m1[] = w.getPoint();
        int m2[] = getPoint();
        int h[] = IntMath.difference(m1,m2);
        int dist = IntMath.length(h);
        // At a distance of 16384 or more the call returns without changing successor.
        if (16384<=dist) return;
        successor = w;
    }

}
