package allaza;

class ConstantHolder
{
    /**
     * Public and non-final, so any code can reassign it at run time.
     */
    public static int code = 8532;
}
