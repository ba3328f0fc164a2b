/*
 * Holds an M3G Transform that starts as identity and is changed by post-multiplied translations
 * and axis rotations. Every mutator sets the inherited changed flag.
 */
import javax.microedition.m3g.Transform;

public final class TransformComponent extends BaseTransform
{
    public Transform transform;

    public TransformComponent()
    {
        transform = new Transform();
        resetTransform();
    }

    public final void resetTransform()
    {
        transform.setIdentity();
        super.changed = true;
    }

    public final void copyFrom(BaseTransform other)
    {
        // If other is a different BaseTransform subclass, this cast throws ClassCastException.
        TransformComponent source = (TransformComponent)other;
        transform.set(source.transform);
        super.changed = true;
    }

    public final void translate(int dx, int dy, int dz)
    {
        transform.postTranslate(Engine.toFloat(dx), Engine.toFloat(dy), Engine.toFloat(dz));
        super.changed = true;
    }

    public final void rotateX(int rx)
    {
        if (rx != 0)
        {
            // A zero angle skips the matrix work, but the change flag below is still set.
            transform.postRotate(Engine.toFloat(rx), 1.0F, 0.0F, 0.0F);
        }

        super.changed = true;
    }

    public final void rotateY(int ry)
    {
        if (ry != 0)
        {
            transform.postRotate(Engine.toFloat(ry), 0.0F, 1.0F, 0.0F);
        }

        super.changed = true;
    }

    public final void rotateZ(int rz)
    {
        if (rz != 0)
        {
            transform.postRotate(Engine.toFloat(rz), 0.0F, 0.0F, 1.0F);
        }

        super.changed = true;
    }
}
